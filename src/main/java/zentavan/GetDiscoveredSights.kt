/*
 * Contract for a stream of discovered sights for a given tour.
 */
package zentavan

import kotlinx.coroutines.flow.Flow

interface GetDiscoveredSights {
    fun getDiscoveredSights(tourId: Int): Flow<List<app.model.Sight>>
}
