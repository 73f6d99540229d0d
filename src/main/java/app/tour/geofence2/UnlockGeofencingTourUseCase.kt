package app.tour.geofence2

import app.context.ContextHolder

/** Unlocks a location-locked tour: the user has been there. */
class UnlockGeofencingTourUseCase(private val context: ContextHolder) {
    suspend fun unlock(tourId: Int) {
        context.unlock(tourId)
    }
}
