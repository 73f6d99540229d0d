package zentavan

/**
 * Tells whether the player has consented to play a tour as a game
 */
interface SightChecker {
    /**
     * Synchronous, unlike SightUpdater.updateSight, which suspends.
     */
    fun isGranted(tourId: Int): Boolean
}
