/*
 * Implements SightMarkerUnvisited by granting game consent through the database provider.
 */
package zentavan

class SightResetAdapter(
    private val repository: app.data.DatabaseProvider
) : SightMarkerUnvisited {

    override fun setGranted(tourId: Int) {
        repository.grantGameConsent(tourId)
    }
}
