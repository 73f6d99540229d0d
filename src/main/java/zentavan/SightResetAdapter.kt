package zentavan

class SightResetAdapter(
    private val repository: app.data.DatabaseProvider
) : SightMarkerUnvisited {

    /**
     * Passes the id straight to the repository without checking it.
     */
    override fun markUnvisited(sightId: Int) {
        repository.markUnvisited(sightId)
    }
}
