/*
 * Performs blocking JSON requests over one shared OkHttpClient and turns each outcome into a
 * Response holding a numeric code and a JSONObject. Both request methods first check the static
 * isOnline flag, which NetworkActivity refreshes in onStart, and return the shared OFFLINE_ERROR
 * without touching the network when it is false. A reply counts as success when its error field is
 * absent or null; otherwise the error string is mapped to a code and the payload is reduced to its
 * data part. asyncRequest moves a request onto BackgroundTask, and the remaining helpers probe
 * reachability and local addresses without consulting the flag.
 */
package com.fenrelia.digicaisse.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenrelia.digicaisse.BackgroundTask;
import com.fenrelia.digicaisse.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles network operations.
 */
public abstract class Network
{
    /**
     * Gate for both request methods: false short-circuits to OFFLINE_ERROR.
     * NetworkActivity.onStart refreshes it, and NetworkHelper tasks poll it while they wait.
     */
    public static boolean isOnline; 
    
    /**
     * Event type that NetworkActivity receives through Bus; an online status hides its status bar.
     */
    public static class StatusChanged
    {
        public StatusChanged(boolean isOnline)
        {
            this.isOnline = isOnline;
        }
        
        public final boolean isOnline;
    }
    
    /**
     * Network response associated with an error code.
     */
    public static class Response
    {
        /** An error occured before calling the server. */
        public static final int OFFLINE_ERROR = 1;
        
        /** The network access failed on the client side (ie: socket exception). */
        public static final int NETWORK_ERROR = 2;
        
        /** The server returned an undefined error (ie: 500 error). */
        public static final int GENERIC_ERROR = 3;

        /** OAuth token error. */
        public static final int TOKEN_ERROR = 4;
        
        /** Password error. */
        public static final int PASSWORD_ERROR = 5;
        
        /** Email error. */
        public static final int EMAIL_ERROR = 6;
        
        /** Birth date error. */
        public static final int BIRTHDATE_ERROR = 7;
        
        /** Address error. */
        public static final int ADDRESS_ERROR = 8;
        
        /** Order error. */
        public static final int ORDER_ERROR = 9;
        
        /** SMS error. */
        public static final int SMS_ERROR = 10;
        
        /** Code error. */
        public static final int CODE_ERROR = 11;
        
        /** Card registration error. */
        public static final int CARD_REGISTRATION_ERROR = 12;
        
        public static final int SUCCESS = 0; // Indicates a successfull request.
        
        /**
         * One of the constants above, set directly or through convert.
         */
        public final int code;
        /**
         * Null for the shared network and offline errors and for a 500 reply.
         */
        public final JSONObject data;
        
        public Response(int code, JSONObject data)
        {
            this.code = code;
            this.data = data;
        }
        
        public Response(String error, JSONObject data)
        {
            this.code = convert(error);
            this.data = data;
        }

        /**
         * Callers need both a success code and a payload. An error string of "OK" also yields
         * SUCCESS, so data may then be the reduced error payload.
         */
        public boolean isValidWithData()
        {
            return code == SUCCESS && data != null;
        }

        private int convert(String error)
        {
            // Server strings are matched exactly and case-sensitively. For example errorCode
            // "02626" maps to CARD_REGISTRATION_ERROR, and any unlisted string maps to
            // GENERIC_ERROR.
            switch (error)
            {
            case "email":
                return EMAIL_ERROR;
            case "password":
                return PASSWORD_ERROR;
            case "invalid_grant":
                return TOKEN_ERROR;
            case "birth_date":
                return BIRTHDATE_ERROR;
            case "address":
                return ADDRESS_ERROR;
            case "commande":
                return ORDER_ERROR;
            case "OK":
                return SUCCESS;
            case "sms":
                return SMS_ERROR;
            case "code":
                return CODE_ERROR;
            case "02626":
                return CARD_REGISTRATION_ERROR;
            default:
                return GENERIC_ERROR;
            }
        }
    }
    
    public static final String GET = "GET";
    public static final String POST = "POST";
    
    /**
     * Content type of every POST body.
     */
    private static MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json");
    
    /**
     * One client is shared by all requests. A connect taking over 6 s or a read stalling over 8 s
     * throws IOException, which the request methods report as NETWORK_ERROR.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build();
    
    /**
     * Shared instances reused for every failure of these two kinds; both carry null data.
     */
    private static final Response NETWORK_ERROR = new Response(Response.NETWORK_ERROR, null);
    private static final Response OFFLINE_ERROR = new Response(Response.OFFLINE_ERROR, null);

    /**
     * Issues a POST or GET request.
     * 
     * @param method the request type (either Network.GET or Network.POST).
     * @param url the address to query.
     * @param data the JSON body sent with POST requests.
     * @return the result from the asked URL.
     */
    public static Response request(String method,
                                   String url,
                                   String data)
    {   
        // No request is attempted while offline, and NetworkHelper.Task retries on this code just
        // as it does on a network error.
        if (!isOnline)
        {
            return OFFLINE_ERROR;
        }   
        
        RequestBody body = null;

        // Only POST gets a body; GET and other methods pass null, which OkHttp requires for GET.
        if (POST.equals(method))
        {
            body = RequestBody.create(MEDIA_TYPE_JSON, data);
        }
        
        // FORCE_NETWORK bypasses OkHttp's response cache, so each call reaches the server.
        okhttp3.Request request = new okhttp3.Request.Builder()
            .url(url)
            .method(method, body)
            .cacheControl(CacheControl.FORCE_NETWORK)
            .build();

        try 
        {
            okhttp3.Response httpResponse = httpClient.newCall(request).execute();

            // A 500 reply is not parsed; its body is closed and a generic error is returned
            // without data.
            if (httpResponse.code() == 500)
            {
                httpResponse.close();
                return new Response(Response.GENERIC_ERROR, null);
            }
            
            // body().string() reads the whole reply and closes it.
            JSONObject content = JsonParser.parse(httpResponse.body().string());
            
            // isNull is true both when error is missing and when it is JSON null; either counts as
            // success, and the whole object becomes the data.
            if (content.isNull("error"))
            {
                return new Response(Response.SUCCESS, content);
            }
            else
            {   
                String error;
                
                // errorCode takes precedence; for example {"error":"x","errorCode":"sms"} gives
                // SMS_ERROR.
                if (content.has("errorCode"))
                {
                    error = content.optString("errorCode");
                }
                else
                {
                    error = content.optString("error");
                }
                
                // With no data field, the rest of the object is returned without the error and
                // error_description keys, so callers see only the extra fields.
                if (content.isNull("data"))
                {
                    content.remove("error");
                    content.remove("error_description");
                    
                    return new Response(error, content);
                }
                
                JSONObject dataRes = content.optJSONObject("data");
                
                // The data is not an object: wraps it (an array, or null) into one.
                if (dataRes == null)
                {
                    dataRes = new JSONObject();

                    try
                    {
                        // optJSONArray returns null for a non-array, and org.json's put with a
                        // null value removes the key, so a string or number under data yields an
                        // empty object.
                        dataRes.put("data", content.optJSONArray("data"));
                    }
                    catch (JSONException e)
                    {
                    }
                }
                
                // For example {"error":"commande","data":[1,2]} gives ORDER_ERROR with data
                // {"data":[1,2]}.
                return new Response(error, dataRes);
            }
        }
        catch (IOException e) 
        {
            // Timeouts, refused connections and unresolvable hosts all end here as NETWORK_ERROR.
            e.printStackTrace();
            return NETWORK_ERROR;
        }
    }

    /**
     * Same flow as request, with an Authorization header carrying the token after a "Bearer "
     * prefix; its reply handling matches request line for line.
     */
    public static Response requestWithAuthorization(
        String method,
        String url,
        String data,
        String token)
    {
        if (!isOnline)
        {
            return OFFLINE_ERROR;
        }

        RequestBody body = null;

        if (POST.equals(method))
        {
            body = RequestBody.create(MEDIA_TYPE_JSON, data);
        }

        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + token)
                .method(method, body)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build();

        try
        {
            okhttp3.Response httpResponse = httpClient.newCall(request).execute();

            if (httpResponse.code() == 500)
            {
                httpResponse.close();
                return new Response(Response.GENERIC_ERROR, null);
            }

            JSONObject content = JsonParser.parse(httpResponse.body().string());

            if (content.isNull("error"))
            {
                return new Response(Response.SUCCESS, content);
            }
            else
            {
                String error;

                if (content.has("errorCode"))
                {
                    error = content.optString("errorCode");
                }
                else
                {
                    error = content.optString("error");
                }

                if (content.isNull("data"))
                {
                    content.remove("error");
                    content.remove("error_description");

                    return new Response(error, content);
                }

                JSONObject dataRes = content.optJSONObject("data");

                // The data is not an object: wraps it (an array, or null) into one.
                if (dataRes == null)
                {
                    dataRes = new JSONObject();

                    try
                    {
                        dataRes.put("data", content.optJSONArray("data"));
                    }
                    catch (JSONException e)
                    {
                    }
                }

                return new Response(error, dataRes);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return NETWORK_ERROR;
        }

    }

    /**
     * Background POST/GET request.
     */
    public static void asyncRequest(
        final String method,
        final String url,
        final String data,
        final Callback callback)
    {
        // The callback runs inside the runnable, on the thread BackgroundTask uses rather than the
        // caller's; a null callback discards the response.
        BackgroundTask.execute(new Runnable()
        {
            public void run()
            {
                Response response = request(method, url, data);

                if (callback != null)
                {
                    callback.call(response);
                }
            }
        });
    }
    
    /**
     * Obtains network status using ConnectivityManager.
     */
    public static boolean isOnline(Context context)
    {
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline here.
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
    
    /**
     * Checks if the device can establish a connection to the given address.
     * WARNING: This method should be run on a background thread AND should not be used to determine
     * if the network is offline or not.
     */
    public static boolean checkReachability(String host)
    {
        // Starts true and flips only when an exception is caught.
        boolean reachable = true;

        try
        {
            // Port 80 is probed. An unresolved host, a refusal or the 2000 ms connect timeout
            // raises an exception and yields false, and try-with-resources closes the socket right
            // after a successful connect.
            SocketAddress sockaddr = new InetSocketAddress(host, 80);

            // Connects a socket to the server with a specified timeout value, then closes it.
            try (Socket sock = new Socket())
            {
                sock.connect(sockaddr, 2000);
            }
        } 
        catch (Exception e)
        {
            // Exception occurred, meaning the port is not reachable.
            e.printStackTrace();
            reachable = false;
        }

        return reachable;
    }
    
    private static final Pattern IPV4_PATTERN = Pattern.compile(
            "^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$");
    
    /**
     * Gets the device IP address. Will get a IPv4 address if parameter is true, or a IPv6 address
     * if parameter is false.
     */
    public static String getIPAddress(boolean useIPv4)
    {
        try
        {
            // Interfaces and their addresses are scanned in enumeration order, and the first
            // non-loopback address of the requested family wins.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces)
            {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs)
                {
                    if (!addr.isLoopbackAddress())
                    {
                        // Upper-casing changes only IPv6 hex digits and zone names; IPv4 strings
                        // are unaffected.
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = IPV4_PATTERN.matcher(sAddr).matches();
                        if (useIPv4)
                        {
                            if (isIPv4)
                            {
                                return sAddr;
                            }
                        }
                        else
                        {
                            if (!isIPv4)
                            {
                                // An IPv6 zone suffix is dropped; for example "FE80::1%WLAN0"
                                // becomes "FE80::1".
                                int delim = sAddr.indexOf('%');
                                return delim < 0 ? sAddr : sAddr.substring(0, delim);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        // Reached when no address of the requested family exists or enumeration throws.
        return "";
    }
    
    /**
     * Receives the result of asyncRequest on the background thread.
     */
    public interface Callback 
    {
        public void call(Response response);
    }
}
