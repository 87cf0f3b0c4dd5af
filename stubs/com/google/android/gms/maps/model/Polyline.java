// Stand-in for the Play services maps library (com.google.android.gms:play-services-maps), which
// no registry serves: only what this project uses: a polyline added to the map, with
// the options it was made from.
package com.google.android.gms.maps.model;

public final class Polyline {

    private final PolylineOptions options;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }
}
