// Stand-in for the Play services maps library (com.google.android.gms:play-services-maps), which
// no registry serves: only the members this project calls. Its view is an empty
// FrameLayout; the map it hands out draws nothing.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public MapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        // As with a real map, the camera settles once the view has a size.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right > left && bottom > top) {
                    v.removeOnLayoutChangeListener(this);
                    map.cameraChanged();
                }
            }
        });
        return view;
    }

    /**
     * The callback gets the map later, on the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
