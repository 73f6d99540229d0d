package app.legal

import preferences.LegalPreferences

/**
 * Gate for the legal home screen.
 *
 * Returns the stored legal home flag when the feature is available, and true otherwise.
 */
class LegalHomeGate(
    private val repository: LegalPreferences,
    private val isFeatureAvailable: FeatureAvailability = FeatureAvailability()
) {
    /**
     * Hosted builds always get true, so the legal home counts as already shown and the stored flag
     * is never read.
     */
    fun isLegalHomeShown(): Boolean {
        return if (isFeatureAvailable.isAvailable()) {
            repository.isLegalHomeScreenShown
        } else {
            true
        }
    }
}
