/*
 * Shows client locations on a map inside a dialog that takes 80% of the screen. onCreate takes the
 * client list from a sticky bus event, and onCreateView hosts a map fragment in a new container.
 * When the map is ready, its callback sets up the controls and, if an event was found, adds one
 * marker per located client and fits the camera to them. The map and the event are kept in fields
 * so that the asynchronous callback can reach them.
 */
package com.fenrelia.digicaisse;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fenrelia.digicaisse.adapters.AdapterCRM;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;

@EFragment
public class DialogMapCRM extends BaseDialogFragment {
	/**
	 * Null until getMapAsync delivers the map; setupMap and fillData rely on it being set.
	 */
	private GoogleMap googleMap;
	private FragmentCRM.ViewClientsOnMapEvent showClientsEvent;

	private Application app;
	/** Width (px) */
	private int width = 0;
	/** Height (px) */
	private int height = 0;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dlg;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (Application) getActivity();

		// removeSticky consumes the event, so a later dialog does not show the same list again;
		// this is null when none was posted, and the map then stays empty.
		showClientsEvent = Bus.removeSticky(FragmentCRM.ViewClientsOnMapEvent.class);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(app);
		// The child transaction needs the container's id to place the map fragment, so this
		// code-built view gets a runtime-unique id.
		int id = Utils.generateViewId();
		view.setId(id);
		MapFragment mapFragment = new MapFragment();
		getChildFragmentManager().beginTransaction().add(id, mapFragment).commit();
		mapFragment.getMapAsync(map -> {
			googleMap = map;
            setupMap();
            if (showClientsEvent != null) {
                fillData(showClientsEvent);
            }
		});
        return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The size is computed only on the first start, and later starts reuse it. For a 1920 x
		// 1080 screen the window becomes 1536 x 864.
		if (width == 0) {
			width = (int) (0.8 * app.screenSize.x);
			height = (int) (0.8 * app.screenSize.y);
		}
		getDialog().getWindow().setLayout(width, height);
	}

    @UiThread
    protected void setupMap() {
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setCompassEnabled(false);
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setMapToolbarEnabled(true);
    }

    private void fillData(FragmentCRM.ViewClientsOnMapEvent event) {
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		// Clients without a position are skipped, so this flag can stay false even when the list
		// is not empty.
		boolean hasMarkers = false;
		for (AdapterCRM.Client client : event.clients) {
			if (client.position != null) {
				MarkerOptions marker = new MarkerOptions().position(client.position).title(client.fullName);
				googleMap.addMarker(marker);
				bounds.include(client.position);
				hasMarkers = true;
			}
		}
		// Building empty bounds throws, so only fit the camera when at least one marker was added
		if (!hasMarkers) {
			return;
		}
		// The fit runs once, on the first camera change, with 30 dp of padding. The listener then
		// removes itself so that later pans and zooms by the user are not undone.
		googleMap.setOnCameraChangeListener(position -> {
			googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), Utils.dpToPx(getActivity(), 30f)));
			googleMap.setOnCameraChangeListener(null);
		});
    }
}
