/*
 * Builds InitialStartViewModel from the settings, legal gate, tour repository and billing manager
 * it holds, leaving AppSettings and the SKU cache at their defaults.
 */
package app.start

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.legal.LegalHomeGate
import app.sight.TourPreferences
import app.tour.repository.TourRepository
import billing.BillingManager

class InitialStartViewModelFactory(
    private val settings: TourPreferences,
    private val hasShownLegalHomeScreenUseCase: LegalHomeGate,
    private val tourRepository: TourRepository,
    private val billingClient: BillingManager
) : ViewModelProvider.NewInstanceFactory() {
    /**
     * modelClass is not checked, so callers must request InitialStartViewModel.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return InitialStartViewModel(settings, hasShownLegalHomeScreenUseCase, tourRepository, billingClient) as T
    }
}
