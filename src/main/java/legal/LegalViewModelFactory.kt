/*
 * Creates a LegalViewModel from the four collaborators it was given, passed in the same
 * constructor order, whatever ViewModel class is requested. Each call returns a new view model
 * that shares those same collaborators.
 */
package legal

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.legal.LegalHomeAcknowledger
import app.legal.LegalHomeFlagSetter
import app.legal.PrivacyLinkItem
import app.legal.TermsLinkItem

class LegalViewModelFactory(
    private val setHasShownLegalHomeScreenUseCase: LegalHomeAcknowledger,
    private val setAppTrackingUseCase: LegalHomeFlagSetter,
    private val openTermsOfService: TermsLinkItem,
    private val openPrivacyPolicy: PrivacyLinkItem
) : ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // If another class is requested, the cast fails at the caller.
        @Suppress("UNCHECKED_CAST")
        return LegalViewModel(setHasShownLegalHomeScreenUseCase, setAppTrackingUseCase, openTermsOfService, openPrivacyPolicy) as T
    }
}
