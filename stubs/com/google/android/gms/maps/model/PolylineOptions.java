// Stand-in for the Play services maps library (com.google.android.gms:play-services-maps), which
// no registry serves: only the members this project calls.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    private final List<LatLng> points = new ArrayList<>();
    private int color = 0xff000000;

    public PolylineOptions() {
    }

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    /**
     * The points added so far, in order.
     */
    public List<LatLng> getPoints() {
        return points;
    }
}
