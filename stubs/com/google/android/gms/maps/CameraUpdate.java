// Stand-in for the Play services maps library (com.google.android.gms:play-services-maps), which
// no registry serves: only what this project uses. An update moves the camera onto
// the centre of the given bounds.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLngBounds bounds, int padding) {
        this.bounds = bounds;
        this.padding = padding;
    }
}
