/*
 * Implements SightUpdater by forwarding the sight id and state to the local data source.
 */
package zentavan

class SuspendSightAdapter(
    private val repository: app.data.LocalDataSource
) : SightUpdater {
    override suspend fun updateSight(sightId: Int, state: Int) {
        repository.updateSight(sightId, state)
    }
}
