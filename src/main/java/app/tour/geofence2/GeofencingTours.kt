/*
 * Supplies the tours whose type is GEOFENCING by filtering every tour the repository returns,
 * keeping repository order.
 */
package app.tour.geofence2

import app.model.Tour
import app.tour.repository.TourRepository

// Responsible for providing all geofencing tours
class GeofencingTours(
    private val tourRepository: TourRepository
) : ToursSupplier {
    override fun invoke(): List<Tour> {
        return tourRepository.getAllTours()
            .filter { it.type == Tour.TourType.GEOFENCING }
    }
}
