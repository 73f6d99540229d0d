/*
 * Contract for a suspending update of one sight's integer state.
 */
package zentavan

interface SightUpdater {
    suspend fun updateSight(sightId: Int, state: Int)
}
