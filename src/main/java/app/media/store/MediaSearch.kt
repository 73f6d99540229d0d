package app.media.store

import geofence.storage.VisitedSightsRepository

/** Stores the visited sights while this build keeps track of them. */
class MediaSearch(
    private val repository: VisitedSightsRepository,
    private val isFeatureAvailable: SyncState,
) : SearchIndex {
    override suspend fun markVisited(sightId: Int) {
        if (isFeatureAvailable()) repository.setVisited(sightId)
    }
}
