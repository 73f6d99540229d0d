package zentavan

class GameConsentGrantAdapter(
    private val repository: app.data.DatabaseProvider
) : SetGameConsentGranted {

    /**
     * Passes the id straight to the repository without checking it.
     */
    override fun setGranted(tourId: Int) {
        repository.grantGameConsent(tourId)
    }
}
