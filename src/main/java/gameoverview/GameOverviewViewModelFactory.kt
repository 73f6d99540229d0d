/*
 * Holds the tour id and the game's dependencies so that a ViewModelProvider can build a
 * DefaultGameOverviewViewModel. Each constructor argument is passed through unchanged, in the same
 * order as that view model's constructor parameters.
 */
package gameoverview

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.tour.repository.TourRepository
import geofencing.SightCacheImpl
import zentavan.GetDiscoveredSights
import zentavan.HasFinishedGame
import zentavan.SightChecker
import zentavan.SightMarkerUnvisited
import zentavan.SightMarkerVisited

class GameOverviewViewModelFactory(
    private val tourId: Int,
    private val tourRepository: TourRepository,
    private val getDiscoveredSightsUseCase: GetDiscoveredSights,
    private val gameGeofencingController: SightCacheImpl,
    private val isConsentGrantedUseCase: SightChecker,
    private val setGameConsentGrantedUseCase: SightMarkerUnvisited,
    private val setGameConsentRevokedUseCase: SightMarkerVisited,
    private val hasFinishedGameUseCase: HasFinishedGame
) : ViewModelProvider.NewInstanceFactory() {
    /**
     * modelClass is never consulted; every call builds a new DefaultGameOverviewViewModel and
     * returns it through an unchecked cast to T.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return DefaultGameOverviewViewModel(
            tourId,
            tourRepository,
            getDiscoveredSightsUseCase,
            gameGeofencingController,
            isConsentGrantedUseCase,
            setGameConsentGrantedUseCase,
            setGameConsentRevokedUseCase,
            hasFinishedGameUseCase
        ) as T
    }
}
