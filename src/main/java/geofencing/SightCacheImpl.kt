package geofencing

import android.content.Context
import app.model.Tour
import zentavan.GeofenceServiceStarter
import zentavan.GeofenceServiceStopper
import zentavan.SightChecker

/**
 * Starts and stops the geocaching game's location service for a tour. The game runs only for a
 * tour whose player has given consent.
 */
class SightCacheImpl(
    private val isConsentGranted: SightChecker,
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
