/*
 * Contract for turning a tour into a LatLngBounds box for geofence checks.
 */
package app.tour.geofence2

import app.model.Tour
import com.google.android.gms.maps.model.LatLngBounds

interface TourBoundsProvider {
    fun getBounds(tour: Tour): LatLngBounds
}
