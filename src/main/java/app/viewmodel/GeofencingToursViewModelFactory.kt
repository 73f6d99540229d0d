/*
 * Creates GeofencingToursViewModel from the two injected dependencies.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.tour.geofence2.TourGeofencingUseCase
import app.tour.geofence2.UnlockedTours

class GeofencingToursViewModelFactory(
    private val tourGeofencingUseCase: TourGeofencingUseCase,
    private val getUnlockedGeofencingToursUseCase: UnlockedTours
) : ViewModelProvider.NewInstanceFactory() {
    /**
     * modelClass is ignored. Any other requested class still gets a GeofencingToursViewModel
     * through an unchecked cast, which fails only where the caller uses the result.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return GeofencingToursViewModel(
            tourGeofencingUseCase,
            getUnlockedGeofencingToursUseCase
        ) as T
    }
}
