package app.context

import android.content.Context
import androidx.core.content.edit
import app.common.observeKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Keeps the ids of the location-locked tours that the user has unlocked by going there.
 */
class ContextHolder(context: Context) {
    private val preferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    /** The unlocked tour ids, now and after each change. */
    fun getUnlockedTourIds(): Flow<List<Int>> =
        preferences.observeKey(KEY, emptySet()).map { ids -> ids.orEmpty().map(String::toInt) }

    fun unlock(tourId: Int) {
        val ids = preferences.getStringSet(KEY, emptySet()).orEmpty()
        preferences.edit { putStringSet(KEY, ids + tourId.toString()) }
    }

    private companion object {
        const val KEY = "unlockedGeofencingTours"
    }
}
