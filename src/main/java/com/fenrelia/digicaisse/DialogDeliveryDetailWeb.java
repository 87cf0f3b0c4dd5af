/*
 * Shows the details of a computed delivery route in a dialog. onCreate reads the sticky
 * DirectionSucceeded event from Bus. Once the views are bound, init fills the address rows and the
 * trip duration from that event. After a 500 ms delay it builds a Google Maps page from two HTML
 * halves, adding the driving path, two markers and fitted bounds, and loads it into the WebView.
 * Whenever any page finishes loading, the ViewSwitcher moves to child 1. toggleDirections switches
 * the WebView between that map page and the event's text directions.
 */
package com.fenrelia.digicaisse;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.dialog_delivery_detail2)
public class DialogDeliveryDetailWeb extends BaseDialogFragment {

	/**
	 * Host activity cast to the project's Application type; it is read only for screenSize in
	 * onStart.
	 */
	private Application app;
	/**
	 * Posts the delayed page build on the thread that created the fragment.
	 */
	private final Handler handler = new Handler();
	@ViewById
	protected WebView webView;
	@ViewById
	protected ViewSwitcher viewSwitcher;
	@ViewById
	protected ViewGroup llAddressLines;
	@ViewById
	protected TextView txtDuration;
	@SystemService
	protected LayoutInflater inflater;
	@ViewById
	protected ImageView btnToggleDirections;
	/**
	 * Read once in onCreate and shared by init, the delayed runnable and toggleDirections; when it
	 * is null, no addresses, duration or map are shown.
	 */
	private MapsUtils.DirectionSucceeded directionSucceededEvent;
	/**
	 * Dialog size in pixels; it stays 0 until the first onStart computes it.
	 */
	private int width, height;

	/**
	 * Opens the page and initMap, and leaves the itinerary array literal open; the runnable
	 * appends the points, the closing bracket, the markers and the bounds, and then
	 * webMapHTMLpart2.
	 */
	private final String webMapHTMLpart1 = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"initial-scale=1.0, user-scalable=no\">    <meta charset=\"utf-8\">    <style>html, body {height: 100%; width: 100%; margin: 0;padding: 0;};"
			+ "  #map {height: 100%; width: 100%; overflow:visible}</style>"
			+ "  </head>"
			+ "  <body><div id=\"map\" style=\"width:100%;height:100%\"></div>"
			+ "<script>var map;function initMap() {"
			+ "  map = new google.maps.Map(document.getElementById('map'), { zoom: 4, mapTypeId: google.maps.MapTypeId.ROADMAP, mapTypeControl: false,"
			+ "streetViewControl: false,zoomControlOptions: {style: google.maps.ZoomControlStyle.LARGE,position: google.maps.ControlPosition.RIGHT_BOTTOM},"
			+ "    center: {lat: " + 48.8588589 + ", lng: " + 2.3470599
			+ "}  });  var itinerary = [";
	/**
	 * Draws the itinerary as a polyline, forces a map resize after 500 ms and on every window
	 * resize, and closes initMap. The async Maps script calls initMap, so all the appended code
	 * runs only after the API has loaded.
	 */
	private final String webMapHTMLpart2 = "  var path = new google.maps.Polyline({    path: itinerary,    geodesic: true,    strokeColor: '#00B3FD',    strokeWeight: 4.2  });"
			+ "  path.setMap(map); setTimeout(function(){google.maps.event.trigger(map, 'resize');}, 500); "
			+ "\tgoogle.maps.event.addDomListener(window, 'resize', function() {"
			+ "\t\tgoogle.maps.event.trigger(map, 'resize');"
			+ "\t});"
			+ "}</script>"
			+ "<script async defer src=\"https://maps.googleapis.com/maps/api/js?callback=initMap\"></script></body></html>";
	/**
	 * Stays null until the delayed runnable builds it; toggleDirections does nothing while it is
	 * null.
	 */
	private String webMapHTML;
	private boolean isShowingMap = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (Application) getActivity();
		// Taken before the views exist; init later uses the stored value.
		directionSucceededEvent = Bus
				.removeSticky(MapsUtils.DirectionSucceeded.class);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@AfterViews
	protected void init() {
		// Required because the map page creates its map entirely in script.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				// Fires for every loaded page, including the directions text loaded by
				// toggleDirections.
				viewSwitcher.setDisplayedChild(1);
			};
		});
		if (directionSucceededEvent != null) {
			// Removes rows left from a previous init so that lines are not duplicated.
			if (llAddressLines.getChildCount() != 0) {
				llAddressLines.removeAllViews();
			}
			for (String addressLine : directionSucceededEvent.address
					.asLines()) {
				TextView addressLineView = (TextView) inflater.inflate(
						R.layout.address_line, llAddressLines, false);
				addressLineView.setText(addressLine);
				// Lines starting with "Autre:" may wrap over several lines; other lines keep the
				// layout's setting.
				if (addressLine.startsWith("Autre:"))
					addressLineView.setSingleLine(false);
				llAddressLines.addView(addressLineView);
			}
			txtDuration.setText("Temps de trajet estimé: "
					+ directionSucceededEvent.durationAsString);
		}

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (directionSucceededEvent != null) {
					webMapHTML = webMapHTMLpart1;
					List<LatLng> points = directionSucceededEvent.drivingPath
							.getPoints();
					// Each point becomes an object followed by a comma; for example, two points
					// give "{lat: 1.0, lng: 2.0},{lat: 3.0, lng: 4.0}," before "];" closes the
					// array.
					for (LatLng point : points) {
						webMapHTML += "{lat: " + point.latitude + ", lng: "
								+ point.longitude + "},";
					}
					webMapHTML += "];";
					webMapHTML += "var fromPin = new google.maps.MarkerImage(\"http://chart.apis.google.com/chart?chst=d_map_pin_letter&chld=%E2%80%A2|4AA3DF\","
							+ "        new google.maps.Size(21, 34),"
							+ "        new google.maps.Point(0,0),"
							+ "        new google.maps.Point(10, 34));";
					webMapHTML += "var toPin = new google.maps.MarkerImage(\"http://chart.apis.google.com/chart?chst=d_map_pin_letter&chld=%E2%80%A2|E67E22\","
							+ "        new google.maps.Size(21, 34),"
							+ "        new google.maps.Point(0,0),"
							+ "        new google.maps.Point(10, 34));";
					// The first marker is placed at Data's coordinates and the second at the
					// event's destination.
					webMapHTML += "new google.maps.Marker({position: {lat: "
							+ Data.latitude + ", lng: " + Data.longitude
							+ "},map: map, icon: fromPin});";
					webMapHTML += "new google.maps.Marker({position: {lat: "
							+ directionSucceededEvent.destination.lat
							+ ", lng: "
							+ directionSucceededEvent.destination.lng
							+ "},map: map, icon: toPin});";

					// The bounds hold only the two marker positions, so fitBounds frames the start
					// and the destination, not every path point.
					webMapHTML += "var bounds = new google.maps.LatLngBounds();";
					webMapHTML += "bounds.extend(new google.maps.LatLng("
							+ Data.latitude + "," + Data.longitude + "));";
					webMapHTML += "bounds.extend(new google.maps.LatLng("
							+ directionSucceededEvent.destination.lat + ","
							+ directionSucceededEvent.destination.lng + "));";
					webMapHTML += "map.fitBounds(bounds);";
					webMapHTML += webMapHTMLpart2;
					webView.loadDataWithBaseURL(null, webMapHTML, "text/html",
							"UTF-8", null);
				}
			}
		}, 500);

	}

	@Override
	public void onStart() {
		super.onStart();
		// Computed only on the first start; for example, a 1080x1920 screen gives a 972x1728
		// window.
		if (width == 0) {
			width = (int) (app.screenSize.x * 0.9);
			height = (int) (app.screenSize.y * 0.9);
		}
		// Applied on every start, because the dialog window exists only after super.onStart.
		getDialog().getWindow().setLayout(width, height);
	}

	@Click
	protected void toggleDirections() {
		// Presses made before the delayed build has run are ignored, because webMapHTML is still
		// null.
		if (directionSucceededEvent != null && webMapHTML != null) {
			if (isShowingMap) {
				// The directions text is loaded as HTML; onPageFinished then runs again and sets
				// the switcher.
				webView.loadData(directionSucceededEvent.txtDirections,
						"text/html; charset=UTF-8", null);
				isShowingMap = false;
			} else {
				// Reloads the whole map page, which fetches the Maps script again.
				webView.loadDataWithBaseURL(null, webMapHTML, "text/html", "UTF-8", null);
				isShowingMap = true;
			}
		}
	}
}
