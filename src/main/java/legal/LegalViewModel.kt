/*
 * Keeps the user's app tracking choice in memory until saveLegalChoices stores it, together with
 * the legal-screen-shown mark, through the injected collaborators. The terms and privacy items are
 * handed out unchanged.
 */
package legal

import androidx.lifecycle.ViewModel
import app.legal.LegalHomeAcknowledger
import app.legal.LegalHomeFlagSetter
import app.legal.PrivacyLinkItem
import app.legal.TermsLinkItem

class LegalViewModel(
    private val setHasShownLegalHomeScreen: LegalHomeAcknowledger,
    private val setAppTracking: LegalHomeFlagSetter,
    private val openTermsOfService: TermsLinkItem,
    private val openPrivacyPolicy: PrivacyLinkItem,
) : ViewModel() {

    /**
     * Starts as off. Only updateAppTrackingEnabled changes it.
     */
    private var appTrackingEnabled = false

    fun getPrivacyPolicyUseCase(): PrivacyLinkItem = openPrivacyPolicy

    fun getTermsOfServiceUseCase(): TermsLinkItem = openTermsOfService

    fun saveLegalChoices() {
        setHasShownLegalHomeScreen.markLegalHomeShown()
        setAppTracking.setAppTrackingEnabled(appTrackingEnabled)
    }

    fun updateAppTrackingEnabled(enabled: Boolean) {
        appTrackingEnabled = enabled
    }
}
