package zentavan

/**
 * Adapter that bridges IsGameConsentGranted to the repository.
 */
class GameConsentStatusAdapter(
    private val repository: app.data.DatabaseProvider
) : IsGameConsentGranted {

    /**
     * Reads from the repository on every call; nothing is cached here.
     */
    override fun isGranted(tourId: Int): Boolean {
        return repository.isGameConsentGranted(tourId)
    }

}
