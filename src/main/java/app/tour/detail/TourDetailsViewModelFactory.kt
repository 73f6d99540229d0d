/*
 * Supplies a ViewModelProvider with TourDetailsViewModel instances built from the tour id,
 * repository, billing manager and use cases passed to this factory's constructor.
 */
package app.tour.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.tour.geofence2.IsTourLockedUseCase
import app.tour.geofence2.UnlockGeofencingTourUseCase
import app.tour.repository.TourRepository
import billing.BillingManager
import tutorial.HasShownIntroductionTutorial

class TourDetailsViewModelFactory(
        private val tourId: Int,
        private val tourRepository: TourRepository,
        private val billingClient: BillingManager,
        private val hasShownIntroductionTutorialUseCase: HasShownIntroductionTutorial,
        private val isTourLockedUseCase: IsTourLockedUseCase,
        private val unlockGeofencingTourUseCase: UnlockGeofencingTourUseCase

) : ViewModelProvider.NewInstanceFactory() {

    /**
     * Ignores modelClass and always builds a TourDetailsViewModel, leaving its data source at the
     * BillingSkuCache default, then casts the result to the requested type.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return TourDetailsViewModel(
            tourId,
            tourRepository,
            billingClient,
            hasShownIntroductionTutorialUseCase,
            isTourLocked = isTourLockedUseCase,
            unlockGeofencingTour = unlockGeofencingTourUseCase
        ) as T
    }
}
