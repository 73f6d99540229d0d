package app.legal

import preferences.LegalPreferences

/**
 * Command that marks the legal home screen as shown.
 */
class LegalHomeAcknowledger(private val repository: LegalPreferences) {
    /**
     * Only ever writes true. Nothing in this class clears the flag again.
     */
    fun markLegalHomeShown() {
        repository.isLegalHomeScreenShown = true
    }
}
