package app.media.store

import geofence.storage.VisitedSightsRepository

/** Reads the visited sights from the stored set. */
class VisitedSightsUseCase(private val repository: VisitedSightsRepository) : GetVisitedSights {
    override fun invoke() = repository.visitedSights
}
