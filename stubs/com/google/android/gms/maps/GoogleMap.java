// Stand-in for the Play services maps library (com.google.android.gms:play-services-maps), which
// no registry serves: only the members this project calls. The map draws nothing:
// it keeps its markers and polylines in lists, and tells the camera listener, on the main
// thread, after the map view is first laid out and after each camera move.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private OnCameraChangeListener onCameraChangeListener;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0));

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /**
     * Removes every marker and polyline.
     */
    public void clear() {
        markers.clear();
        polylines.clear();
    }

    /**
     * Centres the camera on the bounds of the update.
     */
    public void moveCamera(CameraUpdate update) {
        LatLng southwest = update.bounds.southwest;
        LatLng northeast = update.bounds.northeast;
        double longitude = (southwest.longitude + northeast.longitude) / 2;
        // Bounds that cross the 180th meridian have their west edge east of their east edge.
        if (southwest.longitude > northeast.longitude) {
            longitude += 180;
        }
        cameraPosition = new CameraPosition(new LatLng((southwest.latitude + northeast.latitude) / 2, longitude));
        cameraChanged();
    }

    /**
     * Null removes the listener.
     */
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    /**
     * Calls the camera listener set at the time the call runs, later on the main thread.
     */
    void cameraChanged() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (onCameraChangeListener != null) {
                onCameraChangeListener.onCameraChange(cameraPosition);
            }
        });
    }
}
