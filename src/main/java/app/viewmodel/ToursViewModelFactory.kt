/*
 * Creates ToursViewModel from the seven injected dependencies.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.sight.SightsManager
import app.tour.repository.TourRepository
import zentavan.FlavorHolder
import zentavan.SightMarkerUnvisited
import sights.usecase.FlagReader
import sights.usecase.FlagWriter
import sights.usecase.SightsSource

class ToursViewModelFactory(
    private val tourRepository: TourRepository,
    private val sightsManager: SightsManager,
    private val hasShownTourList: FlagReader,
    private val setHasShownTourList: FlagWriter,
    private val getVisibleOnMapSights: SightsSource,
    private val isGameFeatureAvailableUseCase: FlavorHolder,
    private val setGameConsentGrantedUseCase: SightMarkerUnvisited
) : ViewModelProvider.NewInstanceFactory() {
    /**
     * modelClass is not checked, so any request yields a ToursViewModel through an unchecked cast.
     * Arguments are positional and must follow the ToursViewModel constructor order, including the
     * flag reader before the flag writer. A new dependency needs both a field here and a matching
     * position in this call.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return ToursViewModel(
            tourRepository,
            sightsManager,
            hasShownTourList,
            setHasShownTourList,
            getVisibleOnMapSights,
            isGameFeatureAvailableUseCase,
            setGameConsentGrantedUseCase
        ) as T
    }
}
