/*
 * Exposes unlocked tour ids as a StateFlow and starts tour geofencing on request.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.tour.geofence2.TourGeofencingUseCase
import app.tour.geofence2.UnlockedTours
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

internal class GeofencingToursViewModel(
    private val tourGeofencingUseCase: TourGeofencingUseCase,
    getUnlockedTours: UnlockedTours
) : ViewModel() {

    /**
     * Eagerly collects in viewModelScope from construction until the ViewModel is cleared. Readers
     * see an empty list until the first emission.
     */
    val unlockedTourIds: StateFlow<List<Int>> = getUnlockedTours.getUnlockedTourIds()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    fun startGeofencing() = tourGeofencingUseCase.start()

}
