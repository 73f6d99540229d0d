package zentavan

/**
 * Realization of SightMarkerVisited that works with DatabaseProvider
 */
class SightVisitAdapter(
    private val repository: app.data.DatabaseProvider
) : SightMarkerVisited {

    /**
     * Delegates to the repository on each call; the id is not validated.
     */
    override fun setRevoked(tourId: Int) {
        repository.revokeGameConsent(tourId)
    }

}
