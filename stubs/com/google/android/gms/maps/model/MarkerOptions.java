// Stand-in for the Play services maps library (com.google.android.gms:play-services-maps), which
// no registry serves: only the members this project calls.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng position;
    private String title;
    private BitmapDescriptor icon;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
