package zentavan

/**
 * Abstraction for marking a sight as not visited.
 */
interface SightMarkerUnvisited {
    /**
     * Counterpart of SightMarkerVisited; takes only the sight id.
     */
    fun markUnvisited(sightId: Int)
}
