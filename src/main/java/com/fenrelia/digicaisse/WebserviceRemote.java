/*
 * Builds the remote endpoint URLs and queues each webservice call to the remote server on a
 * NetworkHelper. init must run first: it picks a host and numeric app id from the settings and
 * fills the order-related URLs, which stay null until then. newOrder and updateOrder share one
 * throttle (LAST_CALL guarded by lock), so at most one of them is sent per second. In training
 * mode the order calls answer their callback directly instead of using the network. syncClients
 * chains requests: authenticate on the SMS service, create the user if that fails, then post the
 * contacts under the returned id.
 */
package com.fenrelia.digicaisse;

import android.content.Context;

import com.fenrelia.digicaisse.network.NetworkHelper;
import com.fenrelia.digicaisse.network.NetworkHelper.Callback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In charge of all the webservice calls to the remote server.
 */
public class WebserviceRemote {

    // urls built in init() from the settings
    public static String URL_GET_ORDERS;
    /**
     * Like URL_GET_ORDERS, these stay null until init runs, so init must come before any order
     * call.
     */
    public static String URL_NEW_ORDER;
    public static String URL_UPDATE_ORDER;
    public static String URL_CHANGE_ORDER_STATUS;
    public static String URL_SET_ITEM_AVAILABILITY;
    public static String URL_CHANGE_STATE;
    /**
     * Unlike the fields above, init does not rebuild this URL, so it keeps this fixed host
     * whatever the settings say.
     */
    public static String URL_SEND_EMAIL_FOR_ORDER = "http://dev.cashdesk.example/api/send_email_for_order";

    // base url for sms service
    public static String URL_SMS_CREATE = "http://sms.cashdesk.example/perso/api/v2/user/create";
    public static String URL_SMS_AUTH = "http://sms.cashdesk.example/perso/api/v2/user/auth";
    public static String URL_SMS_SYNC_CLIENTS = "http://sms.cashdesk.example/perso/api/v2/contacts/";
    public static String URL_SMS_SYNC_STATS = "http://api.cashdesk.example/api/export";

    public static String URL_SMS_SYNC_NEW_STATS = "http://api.cashdesk.example/api/export_new";

    // constants that should not be changed by the user
    public static final String URL_SEND_SMS = "http://sms.cashdesk.example/api/send";
    public static final String URL_GET_SMS_DATA = "http://sms.cashdesk.example/api/client/getDataByToken/";

    public static final String URL_SYNC_CLIENTS = "http://api.cashdesk.example/clients/sync";

    // last call made to the server to action order or item (to avoid multiple calls)
    public static volatile long LAST_CALL = 0;
    /**
     * Makes the throttle's check and its timestamp update atomic across newOrder and updateOrder.
     */
    private static final Object lock = new Object();

    /**
     * Posts the JSON unchanged, with no throttle or training-mode check, unlike the order calls.
     */
    public static void sendSMS(NetworkHelper helper, String json, Callback callback) {
        helper.addNetworkRequest("POST", URL_SEND_SMS, json, callback);
    }

    public static void getSMSData(NetworkHelper helper, String caller, Callback callback) {
        // The caller string is appended to the path as is, with no encoding.
        helper.addNetworkRequest("GET", URL_GET_SMS_DATA + caller, null, callback);
    }

    public static void sendEmailForOrder(NetworkHelper helper, String json, Callback callback) {
        helper.addNetworkRequest("POST", URL_SEND_EMAIL_FOR_ORDER, json, callback);
    }

    /**
     * Path of the webservice from shared preferences.
     *
     * @param context context used to get strings
     * @param prefs   the shared preferences
     */
    public static void init(Context context, Settings_ prefs) {
        int appId = prefs.appId().get();
        String host;
        // Four specific app ids use the built-in api host and are replaced by smaller ids before
        // any URL is built.
        if (appId == 138 || appId == 139 || appId == 183 || appId == 204) {
            host = "http://api.cashdesk.example";
            if (appId == 138) {
                appId = 1;
            } else if (appId == 139) {
                appId = 2;
            } else if (appId == 183) {
                appId = 5;
            } else if (appId == 204) {
                appId = 6;
            }
        } else {
            // Any other app id keeps its value and the host comes from the settings.
            host = prefs.host().get();
        }


        Log.msg("appId", appId, "host", host);

        // Only the get-orders and change-state URLs end with the app id; e.g. a stored id of 139
        // becomes 2, so this URL ends with the get-orders path followed by "2".
        URL_GET_ORDERS = host + context.getString(R.string.path_get_orders) + appId;
        URL_NEW_ORDER = host + context.getString(R.string.path_new_order);
        URL_UPDATE_ORDER = host + context.getString(R.string.path_update_order);
        URL_CHANGE_ORDER_STATUS = host + context.getString(R.string.path_change_order_status);
        URL_SET_ITEM_AVAILABILITY = host + context.getString(R.string.path_set_item_availability);
        // %d writes appId in decimal, so this gives the same result as plain concatenation.
        URL_CHANGE_STATE = String.format("%s%s%d", host, context.getString(R.string.path_set_state) , appId);
    }

    /**
     * Send request to retrieve all orders for apiKey
     *
     * @param callback what to do when called back
     */
    public static void getAllOrders(NetworkHelper helper, final String orderId, final Callback callback) {
        Log.msg("calling getAllOrders with", orderId, " on", URL_GET_ORDERS);

        // The order id travels as the POST body; the app id is already in the URL.
        helper.addNetworkRequest("POST", URL_GET_ORDERS, orderId, 5000, callback);
    }

    public static void newOrder(NetworkHelper helper, final String json, final Callback callback) {
        // Checking and stamping under one lock stops two near-simultaneous calls from both passing
        // the 1000 ms check.
        synchronized (lock) {
            // don't allow multiple actions before 1s since last call
            if (Utils.getElapsedTimeWith(LAST_CALL) < 1000) {
                // The call is dropped silently, so the callback never receives either success or
                // error.
                return;
            }

            // The stamp is taken before sending, so the window counts from the send; a newOrder at
            // t=0 blocks an updateOrder at t=500 ms, while one at t=1200 ms goes through.
            LAST_CALL = System.currentTimeMillis();
        }

        if (!State.isInTrainingMode) {
            helper.addNetworkRequest("POST", URL_NEW_ORDER, json, 1500, callback);
        } else {
            // In training mode nothing is sent, and the callback gets the local demo data as if
            // the server had answered.
            callback.onSuccess(WebserviceLocal.DEMO_DATA);
        }
    }

    public static void updateOrder(NetworkHelper helper, final String json, final Callback callback) {
        // Uses the same lock and LAST_CALL as newOrder, so the two calls throttle each other.
        synchronized (lock) {
            // don't allow multiple actions before 1s since last call
            if (Utils.getElapsedTimeWith(LAST_CALL) < 1000) {
                return;
            }

            LAST_CALL = System.currentTimeMillis();
        }

        if (!State.isInTrainingMode) {
            helper.addNetworkRequest("POST", URL_UPDATE_ORDER, json, 1500, callback);
        } else {
            callback.onSuccess(WebserviceLocal.DEMO_DATA);
        }
    }

    /**
     * Action on orders.
     *
     * @param json     jsonize
     * @param callback what to do when called back
     */
    public static void changeStatus(NetworkHelper helper, final String json, final Callback callback) {
        Log.msg("calling changeStatus with", json, " on", URL_CHANGE_ORDER_STATUS);

        // This call has no throttle, so repeated status changes are all sent.
        if (!State.isInTrainingMode) {
            helper.addNetworkRequest("POST", URL_CHANGE_ORDER_STATUS, json, 1500, callback);
        } else {
            // Training mode passes null rather than demo data, so callbacks for this call must
            // accept a null result.
            callback.onSuccess(null);
        }
    }

    private static void _syncClients(NetworkHelper helper, JSONObject contacts, Runnable onSuccess, String id) {
        Log.msg("in _syncClients, id is:", id, contacts.toString());

        // The contacts go to the contacts path followed by the user id; onSuccess runs only once
        // this post succeeds.
        helper.addNetworkRequest("POST", URL_SMS_SYNC_CLIENTS + id, contacts.toString(), 1500, new Callback() {
            @Override
            public boolean onSuccess(JSONObject result) {
                Log.msg("everything good");
                onSuccess.run();
                return true;
            }
        });
    }

    public static void syncClients(Settings_ prefs, NetworkHelper helper, JSONObject contacts, Runnable onSuccess) {
        JSONObject data = new JSONObject();
        try {
            String login = prefs.login().get();
            String password = prefs.loginPassword().get();
            data.put("first_name", login);
            data.put("last_name", login);
            // The SMS account is derived from the login alone, which fills both name fields and
            // forms the email.
            data.put("email", login + "@cashdesk.example");
            data.put("password", password);
        } catch (JSONException ex) {
        }

        // the request body holds the password, so only the email is logged
        Log.msg("in syncClients", data.optString("email"));

        helper.addNetworkRequest("POST", URL_SMS_AUTH, data.toString(), 1500, new Callback() {
            @Override
            public boolean onSuccess(JSONObject result) {
                Log.msg("client exists, going to sync", result.toString());

                // The id from the authentication response selects where the contacts are posted.
                _syncClients(helper, contacts, onSuccess, result.optString("id"));

                return true;
            }

            @Override
            public boolean onError(int responseCode) {
                Log.msg("client does not exist, going to create");

                // this client does not exists on the sms service. create it
                helper.addNetworkRequest("POST", URL_SMS_CREATE, data.toString(), 1500, new Callback() {
                    @Override
                    public boolean onSuccess(JSONObject result) {
                        Log.msg("on onSuccess create, going to sync", result.toString());

                        _syncClients(helper, contacts, onSuccess, result.optString("id"));
                        return true;
                    }
                });

                return false;
            }
        });
    }

    public static void sendStats(NetworkHelper helper, JSONObject data, Runnable onSuccess) {
        // The runnable runs only on success; no error handler is given here.
        helper.addNetworkRequest("POST", URL_SMS_SYNC_STATS, data.toString(), 1500, new Callback() {
            @Override
            public boolean onSuccess(JSONObject result) {
                Log.msg("everything good");
                onSuccess.run();
                return true;
            }
        });
    }

    public static void sendNewStats(NetworkHelper helper, JSONObject data) {
        // The callback only reports success and does nothing with the result.
        helper.addNetworkRequest("POST", URL_SMS_SYNC_NEW_STATS, data.toString(), 1500, new Callback() {
            @Override
            public boolean onSuccess(JSONObject result) {
                return true;
            }
        });
    }
}
