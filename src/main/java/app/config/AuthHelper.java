package app.config;

import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

/**
 * Helper class for HTTP basic authentication.
 */
public class AuthHelper {

    /**
     * Creates a new request with basic authentication header.
     *
     * @param url The url of the api from which the data is requested.
     * @return The request.
     */
    public static GlideUrl createRequest(String url) {
        // Every request built here carries the same preconfigured credentials.
        LazyHeaders.Builder builder = new LazyHeaders.Builder();
        builder.addHeader("Authorization", buildAuthHeader());
        return new GlideUrl(url, builder.build());
    }

    /**
     * Returns the basic authentication header with preconfigured credentials.
     */
    private static String buildAuthHeader() {
        String auth = String.format("%s:%s", "<username>", "<password>");
        // NO_WRAP keeps the encoded value on one line, because a line break would corrupt the
        // header. getBytes() uses the platform default charset.
        return "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
    }

    public static Map<String, String> getAuthHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        // This is the same header value as in createRequest, returned as a new mutable map on each
        // call.
        headers.put("Authorization", buildAuthHeader());
        return headers;
    }
}
