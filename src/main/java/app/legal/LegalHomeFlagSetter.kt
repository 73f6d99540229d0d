package app.legal

import preferences.AnalyticsPreferences

/**
 * Command that stores a flag in [AnalyticsPreferences].
 */
class LegalHomeFlagSetter(private val repository: AnalyticsPreferences) {
    /**
     * Stores the given flag.
     */
    fun setAppTrackingEnabled(value: Boolean) {
        // The value is written through the analytics-enabled setting of AnalyticsPreferences.
        repository.isAnalyticsEnabled = value
    }
}
