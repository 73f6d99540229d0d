package app.config;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.model.DistanceItem;
import app.model.Sight;

import com.quadatec.futurehistory.taunusstein.R;
import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

/**
 * Tracks the best known fix from the network and GPS providers and computes distances from it to
 * sights.
 */
public class LocationTracker {

    public interface LocationCallback2 {
        void onLocationFound();
    }

    /**
     * This is in milliseconds, matching Location.getTime(): 1000 * 60 * 2 = 120000.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private LocationCallback2 listener;

    private boolean updatesRequested;
    private long minTime;
    private float minDistance;
    private LatLng target;
    public Location lastLocation;
    public boolean hasLocation;


    /**
     * The id is used as the request code for the settings screen, so the activity sees the return
     * in onActivityResult under that code.
     */
    public static AlertDialog createGpsDialog(final Activity activity, final int id) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setMessage(activity.getString(R.string.no_gps_alert_message))
                .setCancelable(false)
                .setPositiveButton(R.string.option_yes,
                        (dialog, which) -> {
                            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            activity.startActivityForResult(myIntent, id);
                        })
                .setNegativeButton(R.string.option_no, (dialog, which) -> dialog.cancel());


        return builder.create();
    }

    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the distance in a human readable format.
     *
     * @param context  The context from which the function is called.
     * @param distance The distance in meter.
     * @return The formatted string.
     */
    public static String formatDistance(Context context, int distance) {
        // Up to one fraction digit, with trailing zeros dropped, so 10.0 prints as "10".
        final NumberFormat formatter = new DecimalFormat("##.#");
        final Resources resources = context.getResources();

        // -1 means the distance is unknown and shows as an empty string.
        if (distance == -1) {
            return "";
        } else if (distance > 10000) {
            // Integer division runs before rounding, so 12345 m gives 12345 / 1000 = 12 and shows
            // as "12".
            return resources.getString(R.string.distance_in_km, formatter.format((float) Math.round(distance / 1000)));
        } else if (distance > 1000) {
            // 2345 m gives 2345 / 100 = 23, then 23 / 10F = 2.3, so it shows as "2.3". Exactly
            // 1000 m falls to the metre branch, and exactly 10000 m lands here as "10".
            float d = Math.round(distance / 100) / 10F;
            return resources.getString(R.string.distance_in_km, formatter.format(d));
        } else {
            return resources.getString(R.string.distance_in_m, distance);
        }
    }

    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        if (location == null) {
            // No new location to compare.
            return false;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            // If it's been more than two minutes since the current location, use the new location
            // because the user has likely moved.
            return true;
        } else if (isSignificantlyOlder) {
            // If the new location is more than two minutes older, it must be worse.
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // This means the new radius is more than 200 m wider than the current best.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check whether the new location fix is from the same provider.
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else {
            // A newer fix that is slightly less accurate is accepted only when it comes from the
            // same provider as the current best.
            return isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
        }
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Checks whether two providers are the same.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Returns true, if either a gps or network location is/was obtained.
     */
    public boolean isLocated() {
        return target != null || hasLocation;
    }

    /**
     * Stores the settings first, because startUpdates reads minTime, minDistance and the listener.
     */
    public void start(LocationManager manager,
                      LocationCallback2 listener,
                      Context context,
                      long minTime,
                      float minDistance) {
        this.locationManager = manager;
        this.listener = listener;
        this.minTime = minTime;
        this.minDistance = minDistance;

        locationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                onNewLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        };

        startUpdates(context);
    }

    public void onNewLocation(Location location) {
        // The callback fires only when the fix replaces lastLocation, so fixes that are not better
        // are dropped silently.
        if (!isBetterLocation(location, lastLocation)) {
            return;
        }

        this.lastLocation = location;

        listener.onLocationFound();
    }

    public void startUpdates(Context context) {
        // The flag stops a second registration of the same listener. Network updates are requested
        // only when the network provider exists and is enabled; GPS does not depend on them.
        if (updatesRequested || locationManager == null) {
            return;
        }

        if (!hasLocationPermission(context)) {
            return;
        }

        // The flag is set before requesting so a repeated call returns early.
        updatesRequested = true;
        if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)
                && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, locationListener);
        }

        // GPS updates feed the same listener and comparison.
        if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, locationListener);
        }
    }

    public void stopUpdates(Context context) {
        if (!updatesRequested || locationManager == null) {
            return;
        }

        // The flag is cleared even when permission is now missing. In that case removeUpdates is
        // not called.
        updatesRequested = false;

        if (!hasLocationPermission(context)) {
            return;
        }

        locationManager.removeUpdates(locationListener);
    }

    public static void requestLocationPermission(Activity activity, int permissionCode) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                permissionCode);
    }


    /**
     * Updates the distance in the 'sight' passed as parameter.
     *
     * @param item The sight for which the distance to the current location will be calculated.
     */
    public void updateDistance(DistanceItem item) {
        // target takes priority over the last fix when it is set.
        LatLng currentLocation = this.target;

        if (currentLocation == null) {
            if (lastLocation == null) {
                return;
            }

            currentLocation = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
        }

        float[] results = new float[1];
        Location.distanceBetween(item.distanceLatitude,
                item.distanceLongitude,
                currentLocation.latitude,
                currentLocation.longitude,
                results);

        // Distance in whole metres, and the item is left unchanged when no position is known.
        item.distance = Math.round(results[0]);
    }

    /**
     * Updates the distances to the current location of the sights passed as parameter.
     *
     * @param sights The list of sights for which the distance to the current location will be calculated.
     */
    public void updateDistances(List<Sight> sights) {
        for (Sight sight : sights) {
            updateDistance(sight);
        }
    }
}
