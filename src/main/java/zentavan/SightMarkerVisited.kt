package zentavan

/**
 * Abstraction for a class that stores that the player no longer
 * consents to play a tour as a game
 */
interface SightMarkerVisited {
    /**
     * Non-suspending, unlike SightUpdater.updateSight; takes only the tour id.
     */
    fun setRevoked(tourId: Int)
}
