package app.media.store

import geofence.storage.VisitedSightsRepository

/** Reads the visited sights from the stored set. */
class MediaStoreImpl(private val repository: VisitedSightsRepository) : MediaStore {
    override fun invoke() = repository.visitedSights
}
