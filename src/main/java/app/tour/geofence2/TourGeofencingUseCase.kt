/*
 * Single entry point that begins geofence tracking when start is called.
 */
package app.tour.geofence2

interface TourGeofencingUseCase {
    fun start()
}
