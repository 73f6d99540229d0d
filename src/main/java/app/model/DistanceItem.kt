package app.model

import java.io.Serializable

/**
 * Something on the map whose distance to the user's location is known: LocationTracker measures
 * from distanceLatitude/distanceLongitude and writes distance (whole metres, -1 while unknown).
 */
open class DistanceItem : Serializable {
    @JvmField var distance: Int = -1
    @JvmField var distanceLatitude: Double = 0.0
    @JvmField var distanceLongitude: Double = 0.0
}
