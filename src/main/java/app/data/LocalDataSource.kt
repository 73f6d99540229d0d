package app.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * The sights the player has found in the geocaching game, per tour. A sight counts as found while
 * its state is not 0. updateSight writes for the tour this source was made for.
 */
class LocalDataSource(context: Context, private val tourId: Int = NO_TOUR) {
    private val database = DatabaseProvider(context)

    /** The found sights of the tour, now and after each change. */
    fun getDiscoveredSightIds(tourId: Int): Flow<List<Int>> = changes.map {
        database.readableDatabase.rawQuery(
            "SELECT sight_id FROM discovered_sight WHERE tour_id = ? AND state != 0",
            arrayOf(tourId.toString())
        ).use { cursor -> List(cursor.count) { cursor.moveToPosition(it); cursor.getInt(0) } }
    }.flowOn(Dispatchers.IO)

    suspend fun updateSight(sightId: Int, state: Int) {
        withContext(Dispatchers.IO) {
            val values = ContentValues().apply {
                put("tour_id", tourId)
                put("sight_id", sightId)
                put("state", state)
            }
            database.writableDatabase.insertWithOnConflict("discovered_sight", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
        changes.update { it + 1 }
    }

    companion object {
        const val NO_TOUR = -1

        /** Counts the writes of all sources, so that every reader reads again. */
        private val changes = MutableStateFlow(0)
    }
}
