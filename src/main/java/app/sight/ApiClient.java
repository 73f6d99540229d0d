/*
 * Issues authenticated GET requests for JSON objects or arrays through Volley and reports the
 * outcome to callbacks. Each public request first checks connectivity and, when offline, calls
 * onNoNetwork without queueing anything. Otherwise it builds a request whose headers come from
 * AuthHelper, sets it up in addToQueue, and adds it to a queue that is created lazily over an
 * OkHttpStack. Success goes through deliverArray or deliverObject, and failure goes through a
 * shared error listener that passes the response body text to onError. A null callback silently
 * drops either result.
 */
package app.sight;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AuthHelper;

public class ApiClient {

    private static final String TAG = ApiClient.class.getSimpleName();
    /**
     * 20 seconds in milliseconds, i.e. 20000, used as the initial timeout for each request.
     */
    private static final long TIMEOUT_MS = TimeUnit.MILLISECONDS.convert(20, TimeUnit.SECONDS);

    protected final Context context;
    /**
     * Null until the first request that passes the network check; getQueue then creates it once
     * and reuses it.
     */
    private RequestQueue requestQueue;

    public ApiClient(Context context) {
        this.context = context;
    }

    /**
     * A request ends in onNoNetwork, onError or the subtype's onSuccess.
     */
    public interface ErrorCallback {
        void onNoNetwork();
        void onError(String errorBody);
    }

    public interface ObjectCallback extends ErrorCallback {
        void onSuccess(JSONObject data);
    }

    public interface ArrayCallback extends ErrorCallback {
        void onSuccess(JSONArray data);
    }

    private Response.ErrorListener createErrorListener(final ErrorCallback callback, final String apiUrl) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logMessage("FAILED request to " + apiUrl);
                NetworkResponse response = error.networkResponse;
                if (response != null) {
                    logMessage("Error code: " + response.statusCode);
                }
                NetworkResponse networkResponse = error.networkResponse;
                // Both an AuthFailureError and a plain 403 status are logged as auth errors; the
                // callback still receives onError afterwards.
                if (error instanceof AuthFailureError
                        || (networkResponse != null
                        && networkResponse.statusCode == 403)) {
                    Log.e(TAG, "AUTH ERROR 403");
                }
                if (callback != null) {
                    callback.onError(errorBody(error));
                }
            }
        };
    }

    private void logMessage(String message) {
        // Logging is disabled.
    }

    private RequestQueue getQueue() {
        if (requestQueue == null) {
            // The stack gets a null interceptor, so its OkHttp clients run without a network
            // interceptor.
            requestQueue = Volley.newRequestQueue(context, new OkHttpStack(null));
        }
        return requestQueue;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager the device is treated as offline, so the request ends in
        // onNoNetwork.
        if (cm == null) {
            return false;
        }
        NetworkInfo net = cm.getActiveNetworkInfo();
        return (net != null && net.isConnected());
    }

    /**
     * Delivers a successful response to the callback.
     */
    private void deliverArray(String url, ArrayCallback callback, JSONArray response) {
        logMessage("SUCCESSFUL request to " + url);
        if (callback != null) {
            callback.onSuccess(response);
        }
    }

    private void deliverObject(String url, ObjectCallback callback, JSONObject response) {
        logMessage("SUCCESSFUL request to " + url);
        if (callback != null) {
            callback.onSuccess(response);
        }
    }

    /**
     * Returns the raw response bytes decoded with the platform default charset, or an empty string
     * when there is no response or no body, as with a timeout.
     */
    private String errorBody(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        if (response != null && response.data != null) {
            if (response.statusCode != 400) {
                return new String(response.data);
            } else {
                return new String(response.data);
            }
        }
        return "";
    }

    private void addToQueue(Request<?> request) {
        // Each attempt waits up to 20000 ms and up to 2 retries follow; with a backoff multiplier
        // of 1 the timeout doubles each time, giving 20000, 40000 and then 80000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(
                (int) TIMEOUT_MS,
                2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // With caching off, each call reaches the server instead of returning a response Volley
        // has stored.
        request.setShouldCache(false);
        getQueue().add(request);
    }

    public void requestArray(final String apiUrl, final ArrayCallback callback) {
        logMessage("Array Request to: " + apiUrl);
        if (!isNetworkAvailable()) {
            if (callback != null) {
                callback.onNoNetwork();
            }
        } else {
            Response.Listener<JSONArray> listener =
                    response -> deliverArray(apiUrl, callback, response);
            JsonArrayRequest request = new JsonArrayRequest(apiUrl, listener,
                    createErrorListener(callback, apiUrl)) {
                @Override
                public Map<String, String> getHeaders() {
                    // Volley asks for headers when it runs the request, not when it is built, so
                    // each attempt uses the current auth values.
                    return AuthHelper.getAuthHeaders();
                }
            };
            addToQueue(request);
        }
    }

    public void requestObject(final String apiUrl, final ObjectCallback callback) {
        logMessage("Object Request to: " + apiUrl);
        if (!isNetworkAvailable()) {
            if (callback != null) {
                callback.onNoNetwork();
            }
        } else {
            Response.Listener<JSONObject> listener =
                    response -> deliverObject(apiUrl, callback, response);
            // A null JSON body makes JsonObjectRequest use GET.
            JsonObjectRequest request = new JsonObjectRequest(apiUrl, null, listener,
                    createErrorListener(callback, apiUrl)) {
                @Override
                public Map<String, String> getHeaders() {
                    return AuthHelper.getAuthHeaders();
                }
            };
            addToQueue(request);
        }
    }
}
