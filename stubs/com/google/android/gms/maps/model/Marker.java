// Stand-in for the Play services maps library (com.google.android.gms:play-services-maps), which
// no registry serves: only what this project uses: a marker added to the map, with
// the options it was made from.
package com.google.android.gms.maps.model;

public final class Marker {

    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }
}
