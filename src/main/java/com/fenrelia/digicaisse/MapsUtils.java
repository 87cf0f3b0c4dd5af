/*
 * Calls Google Maps web services: a place-details lookup queued through NetworkHelper, and a
 * driving-directions request run with the google-maps-services client. getDirection answers
 * through Bus rather than a return value. On success it posts a sticky DirectionSucceeded carrying
 * the path, the HTML step list and the total duration; on failure it posts a DirectionFailed. When
 * the destination is a stored database address without coordinates, the resolved end point is
 * written back through the DAO so that later requests can route to coordinates.
 */
package com.fenrelia.digicaisse;

import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.DirectionsApi;
import com.google.maps.DirectionsApiRequest;
import com.google.maps.GeoApiContext;
import com.google.maps.PendingResult;
import com.google.maps.model.DirectionsLeg;
import com.google.maps.model.DirectionsRoute;
import com.google.maps.model.DirectionsStep;
import com.google.maps.model.LatLng;
import com.google.maps.model.TravelMode;
import com.j256.ormlite.dao.Dao;
import com.fenrelia.digicaisse.network.NetworkHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class MapsUtils {

    // A placeholder in the form of a Maps API key ("AIza..."), which google-maps-services checks
    // before it sends a request.
    private static final String API_KEY = "AIzaYOUR_GOOGLE_MAPS_API_KEY";
    /**
     * Holds the request prefix; getPlaceDetail appends the encoded place id, which must come last.
     */
    private static final String URL = String.format("%s%s%s",
            "https://maps.googleapis.com/maps/api/place/details/json?key=",
            API_KEY,
            "&language=fr&placeid=");

    public static void getPlaceDetail(String placeID,
                                      NetworkHelper networkHelper,
                                      NetworkHelper.Callback callback) {
        try {
            // Encodes the id as UTF-8 so reserved characters stay inside the query; if encoding
            // fails, the trace is printed and no request is queued.
            String url = URL + URLEncoder.encode(placeID, "utf8");
            networkHelper.addNetworkRequest("GET", url, null, callback);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * src is the origin; dest is routed by its stored coordinates when it is a database address
     * that has them, and otherwise by its "main,zipcode city" text.
     */
    public static void getDirection(final Dao<com.fenrelia.digicaisse.database.Address, Integer> addressDao,
                                    LatLng src,
                                    final com.fenrelia.digicaisse.Address dest) {

        Log.msg("here");

        // Builds a new context on each call, with 4-second connect, read and write timeouts.
        GeoApiContext context = new GeoApiContext().setApiKey(API_KEY);
        context.setConnectTimeout(4, TimeUnit.SECONDS)
                .setReadTimeout(4, TimeUnit.SECONDS)
                .setWriteTimeout(4, TimeUnit.SECONDS);

        DirectionsApiRequest request = DirectionsApi.newRequest(context)
                .mode(TravelMode.DRIVING)
                .language("fr-FR")
                .region("fr")
                .origin(src);

        Log.msg("src:", src.lat, src.lng);

        DirectionsApiRequest fRequest = null;
        // A latitude of 0 marks an address as having no stored coordinates, so such addresses fall
        // back to the text destination below.
        if (dest instanceof com.fenrelia.digicaisse.database.Address) {
            com.fenrelia.digicaisse.database.Address dest_ = (com.fenrelia.digicaisse.database.Address) dest;
            if (dest_.latitude != 0) {
                LatLng ddd = new LatLng(dest_.latitude, dest_.longitude);
                Log.msg("ddd:", dest_.latitude, dest_.longitude);
                fRequest = request.destination(ddd);
            }
        }

        Log.msg("dest:", dest.main + "," + dest.zipcode + " " + dest.city);
        if (fRequest == null) { // no stored coordinates: route to the textual address
            fRequest = request.destination(dest.main + "," + dest.zipcode + " " + dest.city);
        }

        Log.msg("before fRequest.setCallback");
        // setCallback sends the request asynchronously, so getDirection returns before any result
        // and the callbacks run later.
        fRequest.setCallback(new PendingResult.Callback<DirectionsRoute[]>() {
            @Override
            public void onResult(DirectionsRoute[] directionsRoutes) {
                Log.msg("in fRequest.setCallback", directionsRoutes,
                        directionsRoutes == null ? 0 : directionsRoutes.length);
                // A null or empty result returns without posting any event, so listeners see
                // neither success nor failure.
                if (directionsRoutes == null || directionsRoutes.length == 0){
                    return;
                }

                Log.msg("AAA");
                StringBuilder txtDirections = new StringBuilder();
                long durationInSeconds = 0;
                PolylineOptions drivingPath = new PolylineOptions();

                int currentStep = 1;

                txtDirections.append("<!DOCTYPE html><html><head><style>" +
                        ".circle {" +
                        "width:40px; " +
                        "height:40px; " +
                        "border-radius:50%; " +
                        "font-size:28px; " +
                        "color:#fff;" +
                        "line-height:20px; " +
                        "text-align:center; " +
                        "background:#000;" +
                        "}" +
                        ".bla{" +
                        "padding-left:15px;" +
                        "}" +
                        "</style>" +
                        "</head>" + "<body><table>");

                Log.msg("BBB");
                for (DirectionsRoute directionsRoute : directionsRoutes) {
                    Log.msg("CCC");
                    for (DirectionsLeg directionsLeg : directionsRoute.legs) {
                        // Durations add up over every leg of every route; for example, legs of 300
                        // s and 420 s give 720.
                        durationInSeconds += directionsLeg.duration.inSeconds;

                        for (DirectionsStep directionsStep : directionsLeg.steps) {
                            // Each step's encoded polyline is decoded and its points are copied
                            // into Android LatLng objects, so drivingPath joins all steps in
                            // order.
                            List<LatLng> steps = directionsStep.polyline.decodePath();
                            for (LatLng step : steps) {
                                com.google.android.gms.maps.model.LatLng googleStep =
                                        new com.google.android.gms.maps.model.LatLng(step.lat, step.lng);
                                drivingPath.add(googleStep);
                            }

                            // Step numbers run on across legs and routes: if the first route has
                            // three steps, the second route's first step is numbered 4.
                            txtDirections.append("<tr><td class='circle'>").append(currentStep++).
                                    append("</td><td class='bla'>").append(directionsStep.htmlInstructions).
                                    append("</td></tr><tr style='height:20px'></tr>");
                        }
                    }
                }

                Log.msg("DDD");
                // The destination reported is the end location of the last leg of the last route.
                DirectionsRoute lastRoute = directionsRoutes[directionsRoutes.length - 1];
                DirectionsLeg lastLeg = lastRoute.legs[lastRoute.legs.length - 1];
                LatLng destination = lastLeg.endLocation;

                Log.msg("la");

                if (dest instanceof com.fenrelia.digicaisse.database.Address) {
                    com.fenrelia.digicaisse.database.Address dest_ =
                            (com.fenrelia.digicaisse.database.Address) dest;
                    // Only addresses still without coordinates are updated, using the end location
                    // resolved by the service.
                    if (dest_.latitude == 0) {
                        dest_.setPosition(destination.lat, destination.lng);
                        try {
                            addressDao.update(dest_);
                        } catch (SQLException e) {
                            // A database failure is sent to both crash reporters and printed, and
                            // the success event is still posted afterwards.
                            Crashlytics.logException(e);
                            Crittercism.logHandledException(e);
                            e.printStackTrace();
                        }
                    }
                }

                Log.msg("positing stickyy success");
                // Posted sticky, unlike DirectionFailed, which uses a plain post.
                Bus.postSticky(new DirectionSucceeded(dest, destination,
                        drivingPath, txtDirections.toString(), durationInSeconds));

            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.msg("positing stickyy filure");
                Bus.post(new DirectionFailed());
            }
        });

    }

    public static class DirectionSucceeded {
        /**
         * The destination passed to getDirection, whichever Address type it was.
         */
        public final Address address;
        public final LatLng destination;
        public final PolylineOptions drivingPath;
        public final String txtDirections;
        /**
         * Sum of all leg durations, in seconds.
         */
        public final long durationInSeconds;
        public final String durationAsString;

        public DirectionSucceeded(Address address,
                                  LatLng destination,
                                  PolylineOptions drivingPath,
                                  String txtDirections,
                                  long durationInSeconds) {
            this.address = address;
            this.destination = destination;
            this.drivingPath = drivingPath;
            this.txtDirections = txtDirections;
            this.durationInSeconds = durationInSeconds;
            durationAsString = Utils.
                    getElapsedTime(System.currentTimeMillis() - this.durationInSeconds * 1000);
        }
    }

    /**
     * Carries no data; its type alone signals the failure.
     */
    public static class DirectionFailed {

    }

}
