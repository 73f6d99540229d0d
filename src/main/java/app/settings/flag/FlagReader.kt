/*
 * Reports whether analytics is enabled, as read from the analytics preferences.
 */
package app.settings.flag

import preferences.AnalyticsPreferences

class FlagReader internal constructor(
    private val repository: AnalyticsPreferences,
) {
  fun isEnabled(): Boolean {
    return repository.isAnalyticsEnabled
  }
}
