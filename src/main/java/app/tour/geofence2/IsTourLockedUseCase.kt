/*
 * Turns the stream of unlocked tour ids into a stream of locked flags for one tour. observeLocked
 * wraps the id source in LockedTourFlow, whose collector looks the tour up again for each emitted
 * list and forwards one Boolean per list. Nothing runs until the returned flow is collected.
 */
package app.tour.geofence2

import app.model.Tour
import app.tour.repository.TourRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Determines if a tour is locked and emits that state
class IsTourLockedUseCase(
    private val repository: app.context.ContextHolder,
    private val tourRepository: TourRepository,
) {
    fun observeLocked(tourId: Int): Flow<LockedTour> {
        return LockedTourFlow(repository.getUnlockedTourIds(), this, tourId)
    }

    // determines if a tour defines a geofence or area
    private fun isGeofencingTour(tourId: Int): Boolean {
        val tour = tourRepository.getTourById(tourId)
        // An unknown id gives a null tour and so false, so such a tour is never reported as
        // locked.
        return tour?.type == Tour.TourType.GEOFENCING
    }

      // Custom Flow implementation for lock logic
    class LockedTourFlow(
        private val source: Flow<List<Int>>,
        private val useCase: IsTourLockedUseCase,
        private val tourId: Int,
    ): Flow<LockedTour> {
        class LockedTourCollector(
            private val collector: FlowCollector<LockedTour>,
            private val useCase: IsTourLockedUseCase,
            private val tourId: Int,
        ): FlowCollector<List<Int>> {
            override suspend fun emit(value: List<Int>) {
                // Example: for geofencing tour 5, the list [3, 5] emits false and the list [3]
                // emits true.
                val locked = useCase.isGeofencingTour(tourId) && !value.contains(tourId)
                collector.emit(locked)
            }
        }

        override suspend fun collect(collector: FlowCollector<LockedTour>) {
            source.collect(LockedTourCollector(collector, useCase, tourId))
        }
    }
}
