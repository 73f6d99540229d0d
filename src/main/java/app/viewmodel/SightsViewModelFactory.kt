/*
 * Creates SightsMapViewModel, handing over the six injected dependencies unchanged.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.sight.SightsManager
import app.tour.geofence.TourGeofenceStarter
import app.media.store.IsVisitedSightFeatureAvailable
import app.media.store.MediaStore
import com.quadatec.futurehistory.main.SightsMapViewModel
import sights.usecase.SightsSource
import sights.usecase.UnlockedSightsSource

class SightsViewModelFactory(
    private val getUnlockedSightsUseCase: UnlockedSightsSource,
    private val getVisibleOnMapSightsUseCase: SightsSource,
    private val getVisitedSightsUseCase: MediaStore,
    private val sightsManager: SightsManager,
    private val geofencingController: TourGeofenceStarter,
    private val isVisitedSightFeatureAvailableUseCase: IsVisitedSightFeatureAvailable
) : ViewModelProvider.NewInstanceFactory() {
    /**
     * modelClass is not checked, so every request yields a SightsMapViewModel through an unchecked
     * cast. The arguments are positional, so their order must follow the SightsMapViewModel
     * constructor. Adding a dependency means adding a field here and passing it in the same
     * position.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return SightsMapViewModel(
            getUnlockedSightsUseCase,
            getVisibleOnMapSightsUseCase,
            getVisitedSightsUseCase,
            sightsManager,
            geofencingController,
            isVisitedSightFeatureAvailableUseCase
        ) as T
    }
}
