/*
 * Fetches directions for a whole tour, split into segments of at most ten sights that share their
 * boundary sight. The constructor computes the segments and starts loading. loadNextSegment takes
 * one segment at a time, answers it from the URL-keyed cache in TourPreferences or from the
 * network, and calls itself again until the queue is empty. It then passes every collected result
 * to the listener. When the limit check is on and the sights lie too far apart, no segment is
 * loaded and the listener is not called.
 */
package app.map2;

import android.content.Context;

import com.quadatec.futurehistory.FutureHistoryApplication;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.logging.Logs;
import app.config.BuildFlavor;
import app.model.Sight;
import app.model.Tour;
import app.sight.ApiClient;
import app.sight.SightsManager;
import app.sight.TourPreferences;

public class RouteLoader {

    /**
     * Collected in segment order and only ever added to, so one instance serves one load.
     */
    private final List<JSONObject> results = new ArrayList<>();
    private final Context context;
    private final RouteLoadListener callback;
    private final SightsManager sightsManager;

    private ArrayList<List<Sight>> segments;

    public RouteLoader(Context context, RouteLoadListener callback, SightsManager sightsManager, final Tour tour) {
        this.context = context;
        this.callback = callback;
        this.sightsManager = sightsManager;

        final List<Sight> sights = tour.getSights();
        final int nSights = sights.size();

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (int i=0 ; i < nSights; i++) {
            boundsBuilder.include(new LatLng(sights.get(i).latitude, sights.get(i).longitude));
        }
        // An empty tour makes build() throw IllegalStateException.
        LatLngBounds bounds = boundsBuilder.build();

        // No routes are loaded when the check is enabled and the sights lie too far apart
        if (isRouteLimitEnabled() && !MapMarkerHelper.isWithinDistance(bounds, 10000)) return;

        segments = new ArrayList<>();
        List<Sight> currentSegment = new ArrayList<>();
        for (int i=0 ; i < nSights; i++) {
            // A segment closes when it already holds nine sights, after a tenth is added, and that
            // tenth sight also opens the next segment. For 15 sights this yields sights 0 to 9 and
            // 9 to 14, so the route is continuous across segments.
            if (currentSegment.size() >= 9) {
                // The sight that closes a full segment also starts the next one
                currentSegment.add(sights.get(i));
                segments.add(currentSegment);
                currentSegment = new ArrayList<>();
            }
            currentSegment.add(sights.get(i));
        }
        segments.add(currentSegment);

        loadNextSegment(tour.getTravelMode());
    }

    private Boolean isRouteLimitEnabled() {
        return BuildFlavor.isRouteLimitEnabled();
    }

    /**
     * Segments are requested one after another, and each step starts only after the previous one
     * added its result or failed (a failed segment adds none). Results therefore stay in segment
     * order.
     */
    private void loadNextSegment(final Tour.TravelMode mode) {
        if (segments.size() == 0) {
            callback.onRoutesLoaded(results);
            return;
        }

        List<Sight> segment = segments.remove(0);
        Sight startPoint = segment.get(0);
        Sight endPoint = segment.get(segment.size() - 1);

        DirectionsUrlBuilder builder = new DirectionsUrlBuilder(context);
        // Called only to set the builder's origin, destination and mode; its return value is
        // unused, and buildUrlWithWaypoints then adds the sights between.
        builder.buildUrlFromPoints(mode, startPoint, endPoint);
        final String url = builder.buildUrlWithWaypoints(segment).toString();

        final TourPreferences prefs = ((FutureHistoryApplication) context.getApplicationContext()).getSettings();
        String cached = prefs.getCache(url);
        // A cached response that fails to parse falls through to a network request.
        if (!cached.isEmpty()) {
            try {
                results.add(new JSONObject(cached));
                loadNextSegment(mode);
                return;
            } catch (JSONException e) { }
        }

        sightsManager.getApi().requestObject(url, new ApiClient.ObjectCallback() {
            @Override
            public void onNoNetwork() {
                // Failures skip the segment so later segments still load.
                loadNextSegment(mode);
            }

            @Override
            public void onError(String err) {
                loadNextSegment(mode);
            }

            @Override
            public void onSuccess(final JSONObject result) {
                // The full URL, key included, is the cache key, so a change in any sight or in the
                // mode misses the cache.
                prefs.saveCache(url, result.toString());
                Logs.log(result.toString());
                results.add(result);
                loadNextSegment(mode);
            }
        });
    }

    public interface RouteLoadListener {
        void onRoutesLoaded(List<JSONObject> results);
    }
}
