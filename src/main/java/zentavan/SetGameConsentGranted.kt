package zentavan

/**
 * Abstraction for storing the player's consent to play a tour as a game.
 */
interface SetGameConsentGranted {
    /**
     * Counterpart of SetGameConsentRevoked; takes only the tour id.
     */
    fun setGranted(tourId: Int)
}
