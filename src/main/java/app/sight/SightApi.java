/*
 * Builds sight endpoint URLs from ApiUrls.baseUrl and hands them to the inherited request methods:
 * one sight by id as an object, and the sights in a map box or the taxonomy as arrays.
 */
package app.sight;

import android.content.Context;

import com.google.android.gms.maps.model.LatLngBounds;

public class SightApi extends ApiClient {
    public SightApi(Context context) {
        super(context);
    }

    void fetchSight(int sightId, ObjectCallback callback) {
        String baseUrl = ApiUrls.baseUrl();
        requestObject(baseUrl + "/sight/single?id=" + sightId, callback);
    }

    void fetchSightsInBounds(LatLngBounds bounds, ArrayCallback callback) {
        // With null bounds no request is made and the callback is never called.
        if (bounds != null) {
            String baseUrl = ApiUrls.baseUrl();
            // Order is west, south, east, north: southwest 13.3,52.5 and northeast 13.5,52.6 give
            // bounds=13.3,52.5,13.5,52.6.
            String apiUrl = baseUrl + "/sight/bbox"
                    + "?bounds="
                    + bounds.southwest.longitude + ","
                    + bounds.southwest.latitude + ","
                    + bounds.northeast.longitude + ","
                    + bounds.northeast.latitude;
            requestArray(apiUrl, callback);
        }
    }

    void fetchTaxonomy(ArrayCallback callback) {
        String baseUrl = ApiUrls.baseUrl();
        String apiUrl = baseUrl + "/view_taxonomy.json";
        requestArray(apiUrl, callback);
    }
}
