/*
 * Keeps each of the manager's filtered sights that belongs to at least one unlocked tour, by
 * intersecting the sight's tour ids with the unlocked ids read from the context holder's flow.
 */
package sights.usecase

import app.context.ContextHolder
import app.model.Sight
import app.sight.SightsManager
import app.tour.repository.TourRepository

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class UnlockedSightsUseCase(
    private val sightsManager: SightsManager,
    private val repository: ContextHolder,
    private val tourRepository: TourRepository
) : UnlockedSightsSource {

    /**
     * Blocks the calling thread until the flow emits its first value.
     */
    private fun getUnlockedTourIds(): List<Int> {
        return runBlocking { repository.getUnlockedTourIds().first() }
    }

    /**
     * Re-reads the unlocked ids for every sight checked, so one invoke blocks once per sight.
     */
    private fun Sight.hasUnlockedTour(): Boolean {
        return tourRepository.getTourIdsForSight(this.sightId).intersect(
            getUnlockedTourIds()
        ).any()
    }

    override fun invoke(): List<Sight> {
        return sightsManager.filteredSights.fold(mutableListOf()) { acc, sight ->
            if (sight.hasUnlockedTour()) {
                acc.add(sight)
            }
            acc
        }
    }
}
