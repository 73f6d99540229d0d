/*
 * Creates the game's two tables on the first open and reads and writes one consent row per tour.
 * The sight table is written and read by LocalDataSource through its own instance of this helper,
 * on the same database file.
 */
package app.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The app's SQLite database of the geocaching game: the player's consent per tour and the sights
 * found per tour (see LocalDataSource).
 */
class DatabaseProvider(context: Context) :
    SQLiteOpenHelper(context.applicationContext, NAME, null, VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE game_consent (tour_id INTEGER PRIMARY KEY, granted INTEGER NOT NULL)")
        db.execSQL(
            "CREATE TABLE discovered_sight (tour_id INTEGER NOT NULL, sight_id INTEGER NOT NULL, " +
                "state INTEGER NOT NULL, PRIMARY KEY (tour_id, sight_id))"
        )
    }

    /**
     * There are no upgrade steps, so raising VERSION alone leaves the existing tables as they are.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * A tour with no row counts as not consented, because moveToFirst is false on an empty cursor;
     * any non-zero granted value reads as true.
     */
    fun isGameConsentGranted(tourId: Int): Boolean =
        readableDatabase.rawQuery("SELECT granted FROM game_consent WHERE tour_id = ?", arrayOf(tourId.toString()))
            .use { it.moveToFirst() && it.getInt(0) != 0 }

    fun revokeGameConsent(tourId: Int) = setConsent(tourId, false)

    fun grantGameConsent(tourId: Int) = setConsent(tourId, true)

    private fun setConsent(tourId: Int, granted: Boolean) {
        val values = ContentValues().apply {
            put("tour_id", tourId)
            put("granted", if (granted) 1 else 0)
        }
        // CONFLICT_REPLACE on the tour_id primary key turns a repeat call into an overwrite: grant
        // then revoke for tour 5 leaves one row with granted 0.
        writableDatabase.insertWithOnConflict("game_consent", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    private companion object {
        const val NAME = "futurehistory.db"
        const val VERSION = 1
    }
}
