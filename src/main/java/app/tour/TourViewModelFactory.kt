/*
 * Supplies TourViewModel instances to ViewModelProvider, passing in the repository, preferences
 * and use cases the factory was built with.
 */
package app.tour

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import app.sight.TourPreferences
import app.tour.geofence2.UnlockedTours
import app.tour.repository.TourRepository
import zentavan.HasFinishedGame
import zentavan.SightChecker
import zentavan.SightMarkerUnvisited

/**
 * The suppression covers the cast of TourViewModel to the requested type T in create.
 */
@Suppress("UNCHECKED_CAST")
class TourViewModelFactory(
    private val tourRepository: TourRepository,
    private val settings: TourPreferences,
    private val getUnlockedGeofencingToursUseCase: UnlockedTours,
    private val setGameConsentGrantedUseCase: SightMarkerUnvisited,
    private val isGameConsentGrantedUseCase: SightChecker,
    private val hasFinishedGameUseCase: HasFinishedGame,
) : ViewModelProvider.NewInstanceFactory() {
    /**
     * Every call builds a new TourViewModel regardless of modelClass, and isGameFeatureAvailable
     * and currentTourId keep their constructor defaults.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return TourViewModel(
            tourRepository,
            settings,
            getUnlockedGeofencingToursUseCase,
            setGameConsentGrantedUseCase,
            isGameConsentGrantedUseCase,
            hasFinishedGameUseCase,
        ) as T
    }
}
