package zentavan

/**
 * Realization of SetGameConsentRevoked that works with DatabaseProvider
 */
class GameConsentRevokeAdapter(
    private val repository: app.data.DatabaseProvider
) : SetGameConsentRevoked {

    /**
     * Delegates to the repository on each call; the id is not validated.
     */
    override fun setRevoked(tourId: Int) {
        repository.revokeGameConsent(tourId)
    }

}
