package app.tour.geofence2

import android.location.Location
import app.logging.Logs
import app.location.LocationClient
import app.map.expand
import app.model.Tour
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlin.time.Duration.Companion.seconds

// Defines the "when" geofencing logic will run
class DefaultTourGeofencingUseCase(
    private val locationClient: LocationClient,
    private val geofencingTours:ToursSupplier,
    private val unlockedTours: UnlockedTours,
    private val tourGeofence: TourBoundsProvider,
    private val unlockTour: UnlockGeofencingTourUseCase
): TourGeofencingUseCase {
    // Coroutine scope used to launch background work asynchronously (Unlock a tour)
    private val scope = CoroutineScope(
        SupervisorJob() + // child failure independent
        Dispatchers.Default // CPU-bound always in background threads
    )

    /* Defines what actions the geofencing use case performs,
    and when it will check if the user is inside a geofence,
    and what happens when the condition is met.
    */
    override fun start() {
        // Each call launches a separate collection in scope, and nothing here cancels it.
        Logs.log("[Geofencing] start tracking")
        // collect location updates every 4 seconds
        locationClient
            .getLocationUpdates(interval = 4.seconds)
            .catch { }
            .onEach { location ->
                // Only look at tours flagged as geofencing
                Logs.log("[Geofencing] location: ${location.latitude}, ${location.longitude}")
                // Tours and unlocked ids are read again for every location update, using the
                // current snapshot of ids.
                for (tour in geofencingTours()) {
                    // Avoid unlocking a tour if the unlock was already done
                    val unlocked = unlockedTours.getUnlockedTourIds().first()
                    if (tour.id in unlocked) continue
                    // check if current location is within an expanded geofence
                    if (!isInsideGeofence(location, tour)) continue
                    Logs.log("[Geofencing] unlockTour: ${tour.id}")
                    // Launch unlock without blocking the location listener
                    scope.launch { unlockTour.unlock(tour.id) }
                }
            }.launchIn(scope)
    }

    // checks if the current location is within tour bounds
    // the tour bounds are expanded by a padding ratio of 0.1
    private fun isInsideGeofence(
        location: Location,
        tour: Tour,
    ): Boolean {
        // Bounds are rebuilt on every check, then widened by a padding ratio of 0.1 before the
        // containment test.
        val bounds = tourGeofence.getBounds(tour).expand(percent = 0.1)
        return bounds.contains(LatLng(location.latitude, location.longitude))
    }
}
