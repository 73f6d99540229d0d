/*
 * Turns analytics on or off by writing to the analytics preferences.
 */
package app.settings.flag

import preferences.AnalyticsPreferences

class FlagWriter internal constructor(
    private val repository: AnalyticsPreferences,
) {
  fun setEnabled(enabled: Boolean) {
    repository.isAnalyticsEnabled = enabled
  }
}
