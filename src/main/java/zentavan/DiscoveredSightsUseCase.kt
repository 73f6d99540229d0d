/*
 * Turns the flow of discovered sight ids for a tour into a flow of sight objects, remapped on each
 * emission.
 */
package zentavan

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DiscoveredSightsUseCase(
    private val repository: app.data.LocalDataSource,
    private val sightsManager: app.sight.SightsManager
) : GetDiscoveredSights {
    override fun getDiscoveredSights(tourId: Int): Flow<List<app.model.Sight>> {
        val discoveredIds = repository.getDiscoveredSightIds(tourId)
        // Ids the sights manager cannot resolve are dropped.
        return discoveredIds.map { ids ->
            ids.mapNotNull { id ->
                sightsManager.getSightById(id)
            }
        }
    }

}
