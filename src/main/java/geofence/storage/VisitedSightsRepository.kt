/*
 * Keeps the ids of visited sights as a string set in the app's private shared preferences.
 * visitedSights maps whatever observeKey yields for that key to ints. setVisited checks that list
 * once and, when the id is missing, writes back the stored set with it added, so an id is stored
 * at most once.
 */
package geofence.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import app.common.observeKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull

class VisitedSightsRepository(context: Context) {

    private val preferences: SharedPreferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    val visitedSights: Flow<List<Int>> = preferences.observeKey(GEOFENCING_VISITED_SIGHTS, setOf()).mapNotNull { it?.map(String::toInt) }

    suspend fun setVisited(sightId: Int) {
        // Reads the stored list once and adds the id when it is not there yet.
        visitedSights.first().let { visitedSights ->
            if (!visitedSights.contains(sightId)) {
                // The raw string set is read again because that is the stored type; adding to it
                // with + builds a new set, so the returned one is left unchanged.
                val sightIds = preferences.getStringSet(GEOFENCING_VISITED_SIGHTS, setOf()) ?: mutableSetOf()
                preferences.edit {
                    putStringSet(GEOFENCING_VISITED_SIGHTS, sightIds + sightId.toString())
                }
            }
        }
    }

    private companion object {
        private const val GEOFENCING_VISITED_SIGHTS = "geofencingVisitedSights"
    }
}
