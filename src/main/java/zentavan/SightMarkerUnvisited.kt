package zentavan

/**
 * Abstraction for storing the player's consent to play a tour as a game.
 */
interface SightMarkerUnvisited {
    /**
     * Counterpart of SightMarkerVisited; takes only the tour id.
     */
    fun setGranted(tourId: Int)
}
