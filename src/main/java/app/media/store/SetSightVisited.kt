package app.media.store

/** Records that the user has visited a sight. */
interface SetSightVisited {
    suspend fun markVisited(sightId: Int)
}
