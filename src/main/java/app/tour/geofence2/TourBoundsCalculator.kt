package app.tour.geofence2

import app.model.Tour
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

// Responsible for computing a tour geofence bounding box
// the bounding box is formed by the sights
class TourBoundsCalculator : TourBoundsProvider {
    /**
     * One box covering every sight. A tour with no sights makes build() throw
     * IllegalStateException.
     */
    override fun getBounds(tour: Tour): LatLngBounds {
        val builder = LatLngBounds.Builder()
        for (sight in tour.sights) {
            val sightLatLng = LatLng(sight.latitude, sight.longitude)
            builder.include(sightLatLng)
        }
        return builder.build()
    }
}
