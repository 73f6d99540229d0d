package zentavan

/**
 * Adapter that bridges SightChecker to the repository.
 */
class SightStatusAdapter(
    private val repository: app.data.DatabaseProvider
) : SightChecker {

    /**
     * Reads from the repository on every call; nothing is cached here.
     */
    override fun isGranted(tourId: Int): Boolean {
        return repository.isGameConsentGranted(tourId)
    }

}
