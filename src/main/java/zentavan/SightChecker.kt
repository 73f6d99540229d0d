package zentavan

/**
 * Interface for checking sight visit status
 */
interface SightChecker {
    /**
     * Synchronous, unlike SightUpdater.updateSight, which suspends.
     */
    fun isVisited(sightId: Int): Boolean
}
