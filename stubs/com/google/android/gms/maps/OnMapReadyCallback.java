// Stand-in for the Play services maps library (com.google.android.gms:play-services-maps), which
// no registry serves: only what this project uses.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
