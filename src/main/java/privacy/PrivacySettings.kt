package privacy

import android.content.Context
import preferences.AnalyticsPreferences

/** The user's choice whether the app may send usage data (stored by AnalyticsPreferences). */
class PrivacySettings private constructor(private val preferences: AnalyticsPreferences) {
    fun isTrackingAllowed(): Boolean = preferences.isAnalyticsEnabled

    companion object {
        @JvmStatic
        fun get(context: Context) = PrivacySettings(AnalyticsPreferences(context))
    }
}
