package app.media.store

/** Records that the user has visited a sight. */
interface SearchIndex {
    suspend fun markVisited(sightId: Int)
}
