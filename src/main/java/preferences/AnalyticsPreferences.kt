/*
 * Stores the analytics opt-in as one boolean in the app's private preferences file named after the
 * package. Until a value is written, the build flavor's default is used.
 */
package preferences

import android.content.Context
import app.config.BuildFlavor

class AnalyticsPreferences(
    context: Context,
    flavorUtils: BuildFlavor = BuildFlavor
) {

    /**
     * Shared preferences
     */
    private val preferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
    /**
     * Read once at construction. It only applies while no value is stored.
     */
    private val defaultAnalyticsEnabled = flavorUtils.isAnalyticsDefaultEnabled()

    /**
     * Whether analytics is enabled
     */
    var isAnalyticsEnabled: Boolean
        get() = preferences.getBoolean(KEY_ANALYTICS_ENABLED, defaultAnalyticsEnabled)
        set(value) {
            val editor = preferences.edit()
            editor.putBoolean(KEY_ANALYTICS_ENABLED, value)
            // apply() saves in the background, but the getter sees the new value at once.
            editor.apply()
        }

    /**
     * Keys
     */
    private companion object {
        private const val KEY_ANALYTICS_ENABLED = "isAnalyticsEnabled"
    }
}
