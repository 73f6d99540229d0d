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
    override fun isVisited(sightId: Int): Boolean {
        return repository.isVisited(sightId)
    }

}
