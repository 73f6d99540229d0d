/*
 * Streams device positions from the fused location provider as a flow at a requested interval, but
 * only when the injected permission and provider checks both pass. Each collection builds its own
 * request and callback, registers them on the main looper and removes them when the collector
 * cancels. Consecutive fixes at the same latitude and longitude are not emitted.
 */
package app.location

import android.annotation.SuppressLint
import android.location.Location
import android.os.Looper
import app.connectivity.ConnectivityCheck
import app.connectivity.LocationCheck
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlin.time.Duration

class DefaultLocationClient(
    private val hasLocationPermission: ConnectivityCheck,
    private val isProviderEnabled: LocationCheck,
    private val locationProviderClient: FusedLocationProviderClient
) : LocationClient {

    private fun Location.toLatLng() = LatLng(latitude, longitude)

    /**
     * Lint's missing-permission warning is suppressed; the injected permission check runs before
     * updates are requested.
     */
    @SuppressLint("MissingPermission")
    override fun getLocationUpdates(interval: Duration): Flow<Location> = callbackFlow {
        // Each collection has its own, so a new one emits the current position first.
        var lastLocation: Location? = null
        if (hasLocationPermission() && isProviderEnabled()) {
            // The interval is truncated to whole milliseconds, so 1.5 seconds becomes 1500.
            val request = LocationRequest.Builder(interval.inWholeMilliseconds).build()
            val locationCallback = object : LocationCallback() {
                override fun onLocationResult(result: LocationResult) {
                    super.onLocationResult(result)
                    // Only the newest fix of a batched result is used; an empty batch is ignored.
                    result.locations.lastOrNull()?.let {
                        // Only emit when the position actually moved
                        if (it.toLatLng() != lastLocation?.toLatLng())
                            // send can suspend, so it runs in a coroutine launched from this
                            // non-suspending callback.
                            launch { send(it) }

                        // Updated even when nothing was emitted, so the next fix is compared with
                        // the latest one.
                        lastLocation = it
                    }
                }
            }

            // The main looper delivers the callbacks on the main thread.
            locationProviderClient.requestLocationUpdates(
                request,
                locationCallback,
                Looper.getMainLooper()
            )

            awaitClose {
                locationProviderClient.removeLocationUpdates(locationCallback)
            }
        } else {
            // Without permission or provider the flow completes with no location.
            close()
        }
    }
}
