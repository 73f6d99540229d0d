package app.media.cache

import android.content.Context
import androidx.core.content.edit

/** Remembers whether the tour list has been shown to the user. */
class MediaCache(context: Context) {
    private val preferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    fun readFlag(): Boolean = preferences.getBoolean(KEY, false)

    fun writeFlag(value: Boolean) {
        preferences.edit { putBoolean(KEY, value) }
    }

    private companion object {
        const val KEY = "hasShownTourList"
    }
}
