package app.tour.geofence2

import kotlinx.coroutines.flow.Flow

/**
 * true means the tour is still locked, as emitted by IsTourLockedUseCase.
 */
typealias LockedTour = Boolean

// Gives access to ids of tours that have already been unlocked by the user
class UnlockedTours(
    private val repository: app.context.ContextHolder
) {
    fun getUnlockedTourIds(): Flow<List<Int>> {
        return repository.getUnlockedTourIds()
    }
}
