package geofencing

import android.content.Context
import app.model.Tour
import zentavan.GeofenceServiceStarter
import zentavan.GeofenceServiceStopper
import zentavan.IsGameConsentGranted

/**
 * Starts and stops the geocaching game's location service for a tour. The game runs only for a
 * tour whose player has given consent.
 */
class GameGeofencingController(
    private val isConsentGranted: IsGameConsentGranted,
    private val starter: GeofenceServiceStarter = GeofenceServiceStarter(),
    private val stopper: GeofenceServiceStopper = GeofenceServiceStopper(),
) {
    fun start(context: Context, tour: Tour) {
        if (isConsentGranted.isGranted(tour.id)) starter.start(context.applicationContext, tour)
    }

    fun stop(context: Context) {
        stopper.stop(context.applicationContext)
    }
}
