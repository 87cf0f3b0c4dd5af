// Stand-in for the Play services maps library (com.google.android.gms:play-services-maps), which
// no registry serves: only what this project uses.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;

    public CameraPosition(LatLng target) {
        this.target = target;
    }
}
