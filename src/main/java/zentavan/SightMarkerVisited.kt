package zentavan

/**
 * Abstraction for a class that could mark sight as visited
 * by it's identifier
 */
interface SightMarkerVisited {
    /**
     * Non-suspending, unlike SightUpdater.updateSight; takes only the sight id.
     */
    fun markVisited(sightId: Int)
}
