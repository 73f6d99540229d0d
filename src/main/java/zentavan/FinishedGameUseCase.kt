/*
 * Emits true when the number of discovered non-premium sights equals the tour's non-premium total,
 * rechecked on every discovered-sights emission.
 */
package zentavan

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class FinishedGameUseCase(
    private val repository: app.tour.repository.TourRepository,
    private val getDiscoveredSights: GetDiscoveredSights
) : HasFinishedGame {
    private fun countNonPremiumSights(tourId: Int): Int {
        // A missing tour or null sights counts as zero, so an empty discovered list then yields
        // true.
        val sights = repository.getTourById(tourId)?.sights.orEmpty()
        return sights.filter { !it.isPremium() }.size
    }
    override fun hasFinished(tourId: Int): Flow<Boolean> {
        return getDiscoveredSights.getDiscoveredSights(tourId).map { discovered ->
            discovered.count { !it.isPremium() } == countNonPremiumSights(tourId)
        }
    }

}
