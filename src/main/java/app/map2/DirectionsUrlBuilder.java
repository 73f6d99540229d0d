/*
 * Builds request URIs for a directions web service from two points and a travel mode, with
 * optional intermediate stops. Each buildUrlFrom method creates the query with origin,
 * destination, mode and API key, and keeps its Uri.Builder in a field. buildUrlWithWaypoints
 * appends waypoints to that same builder, so it must follow one of those calls on the same
 * instance.
 */
package app.map2;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import com.quadatec.futurehistory.taunusstein.R;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import app.model.Sight;
import app.model.Tour;

public class DirectionsUrlBuilder {

    private final Context context;
    /**
     * Null until buildUrl runs; this is the state buildUrlWithWaypoints continues from.
     */
    private Uri.Builder builder;

    public DirectionsUrlBuilder(Context context) {
        super();
        this.context = context;
    }

    private Uri buildUrl(Tour.TravelMode mode, LatLng startPosition, LatLng endPosition) {
        String key = context.getString(R.string.google_directions_key);

        // The system property directions.url points the app at another Directions server.
        final String BASE_URL = System.getProperty("directions.url", "https://maps.googleapis.com/maps/api/directions/json");
        builder = Uri.parse(BASE_URL).buildUpon();
        // Coordinates are written as "latitude,longitude" from the doubles' string form;
        // appendQueryParameter percent-encodes the value.
        builder.appendQueryParameter("origin", startPosition.latitude + "," + startPosition.longitude);
        builder.appendQueryParameter("destination", endPosition.latitude + "," + endPosition.longitude);
        builder.appendQueryParameter("mode", travelModeName(mode));
        builder.appendQueryParameter("key", key);
        return builder.build();
    }

    private String travelModeName(Tour.TravelMode mode) {
        // Any mode other than bike or car, including null, maps to walking.
        return mode == Tour.TravelMode.BY_BIKE  ? "bicycling"
                : mode == Tour.TravelMode.BY_CAR    ? "driving"
                                                    : "walking";
    }

    public Uri buildUrlWithWaypoints(List<Sight> sights) {
        if (sights.size() > 2) {
            List<String> waypoints = new ArrayList<>();
            // The first and last sights are the origin and destination, so only the ones between
            // become waypoints: four sights give "lat1,lng1|lat2,lng2" from indices 1 and 2.
            for (int i=1 ; i < sights.size() - 1 ; i++) {
                waypoints.add(sights.get(i).latitude + "," + sights.get(i).longitude);
            }
            String waypointList = TextUtils.join("|", waypoints);
            builder.appendQueryParameter("waypoints", waypointList);
        }
        // With two or fewer sights, the URL comes back without a waypoints parameter.
        return builder.build();
    }

    public Uri buildUrlFromLocation(Tour.TravelMode mode, Location startLocation, Sight destination) {
        LatLng p1 = new LatLng(startLocation.getLatitude(), startLocation.getLongitude());
        LatLng p2 = new LatLng(destination.latitude, destination.longitude);
        return buildUrl(mode, p1, p2);
    }

    public Uri buildUrlFromPoints(Tour.TravelMode mode, Sight startDestination, Sight endDestination) {
        LatLng p1 = new LatLng(startDestination.latitude, startDestination.longitude);
        LatLng p2 = new LatLng(endDestination.latitude, endDestination.longitude);
        return buildUrl(mode, p1, p2);
    }
}
