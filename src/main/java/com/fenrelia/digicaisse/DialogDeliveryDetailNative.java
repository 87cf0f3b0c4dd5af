/*
 * Shows a delivery's route in a dialog: the address lines, an estimated travel time, a map with
 * start and end markers and the driving polyline, and an HTML directions page that can be toggled
 * in place of the map. The route data arrives as a sticky MapsUtils.DirectionSucceeded event,
 * which is taken off Bus in onCreate. Once the activity exists, the embedded MapFragment loads its
 * map asynchronously, and its callback runs setupMap and then fillData. The dialog is sized to 90%
 * of the screen, and the nested map fragment is removed when the view is destroyed.
 */
package com.fenrelia.digicaisse;

import android.app.Dialog;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.dialog_delivery_detail)
public class DialogDeliveryDetailNative extends BaseDialogFragment {
    /**
     * Child indices of vaMapDirections: 0 is the map page and 1 is the directions page.
     */
    private static final int MAP = 0;
    private static final int DIRECTIONS = 1;
    @SystemService protected LayoutInflater inflater;
    @ViewById protected ImageView btnToggleDirections;
    @ViewById protected TextView txtDuration;
    @ViewById protected ViewGroup llAddressLines;
    @ViewById protected ViewAnimator vaMapDirections;
    @ViewById protected WebView webView;

    private GoogleMap googleMap;
    private MapsUtils.DirectionSucceeded directionSucceededEvent;
    private int width;
    private int height;
    private Application app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (Application) getActivity();
        // Removing the sticky event consumes it; if none was posted, the field is null and
        // onActivityCreated skips the map entirely.
        directionSucceededEvent = Bus.removeSticky(MapsUtils.DirectionSucceeded.class);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(directionSucceededEvent != null) {
            MapFragment mapFragment = (MapFragment) getFragmentManager()
                    .findFragmentById(R.id.mapFragment);
            // The map arrives asynchronously, so googleMap stays null until this callback runs and
            // sets it before setupMap and fillData use it.
            mapFragment.getMapAsync((map) -> {
                googleMap = map;
                setupMap();
                fillData(directionSucceededEvent);
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Computed once and reused on later starts, e.g. a 1280x800 screen gives a 1152x720
        // dialog.
        if(width == 0) {
            width = (int) (app.screenSize.x * 0.9);
            height = (int) (app.screenSize.y * 0.9);
        }
        getDialog().getWindow().setLayout(width, height);
    }

    @Override
    public void onDestroyView() {

        // The map fragment is removed from the fragment manager before this dialog's view goes.
        // commitAllowingStateLoss lets the removal go through even after the activity's state has
        // been saved, where a plain commit would throw.
        if (!app.isDestroyed()) {
            Fragment mapFragment = (getFragmentManager()
                    .findFragmentById(R.id.mapFragment));
            getFragmentManager().beginTransaction().remove(mapFragment).commitAllowingStateLoss();
        }

        super.onDestroyView();
    }

    @Click(R.id.btnToggleDirections)
    protected void toggleDirections() {
        // Toggles between the two pages and swaps the button icon to show the other page.
        if(vaMapDirections.getDisplayedChild() == MAP) {
            vaMapDirections.setDisplayedChild(DIRECTIONS);
            btnToggleDirections.setImageResource(R.drawable.navigation_black);
        } else {
            vaMapDirections.setDisplayedChild(MAP);
            btnToggleDirections.setImageResource(R.drawable.directions);
        }
    }

    @UiThread
    protected void setupMap() {
        // Turns off rotation, tilt and the compass so the map stays flat and north-up, and turns
        // on the zoom buttons and the map toolbar.
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setCompassEnabled(false);
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setMapToolbarEnabled(true);
    }

    @UiThread
    protected void fillData(MapsUtils.DirectionSucceeded event) {

        // On a repeat call, the old address lines and every map marker and polyline are cleared
        // first so nothing is duplicated.
        int childCount = llAddressLines.getChildCount();
        if(childCount != 0) {
            llAddressLines.removeAllViews();
            googleMap.clear();
        }

        TextView addressLineView;
        for(String addressLine: event.address.asLines()) {
            // when the line contains the 'other' tag we don't want it to be single lined
            // because it could contain many lines of text

            addressLineView =
                    (TextView) inflater.inflate(R.layout.address_line, llAddressLines, false);
            addressLineView.setText(addressLine);
            // Lines tagged "Autre:" may hold free text spanning several lines, so they are not
            // forced onto one line.
            if(addressLine.startsWith("Autre:")) {
                addressLineView.setSingleLine(false);
            }
            llAddressLines.addView(addressLineView);
        }

        txtDuration.setText("Temps de trajet estimé: " + event.durationAsString);

        // Data.latitude and Data.longitude mark the starting point; the bounds cover both points.
        LatLng from = new LatLng(Data.latitude, Data.longitude);
        LatLng to = new LatLng(event.destination.lat, event.destination.lng);

        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(from)
                .include(to)
                .build();

        // The bounds move waits for the first camera-change callback. It then unregisters itself,
        // so it runs once and later camera moves are left alone. Padding is 30dp converted to
        // pixels.
        googleMap.setOnCameraChangeListener(position -> {
            googleMap.moveCamera(CameraUpdateFactory
                    .newLatLngBounds(bounds, Utils.dpToPx(getActivity(), 30)));
            googleMap.setOnCameraChangeListener(null);
        });

        event.drivingPath.color(Color.parseColor("#00B3FD"));
        googleMap.addPolyline(event.drivingPath);

        MarkerOptions start = new MarkerOptions();
        start.position(from);
        start.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
        googleMap.addMarker(start);

        MarkerOptions end = new MarkerOptions();
        end.position(to);
        end.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));
        googleMap.addMarker(end);

        // Directions are HTML text loaded straight into the WebView, using the null base URL
        // passed here.
        webView.loadData(event.txtDirections, "text/html; charset=UTF-8", null);
    }
}
