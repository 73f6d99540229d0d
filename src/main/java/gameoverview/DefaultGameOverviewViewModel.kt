/*
 * Tracks one tour's game as flows: a consent flag, a score of discovered non-premium sights, and
 * whether the game is finished. Every consent change is persisted through grantConsent or
 * revokeConsent. Discovered sights update the score, and a finished game forces consent off.
 * startGeofencing and stopGeofencing switch the controller and the consent flag together, so the
 * stored consent follows the geofencing state.
 */
package gameoverview

import android.content.Context
import androidx.lifecycle.viewModelScope
import app.model.Tour
import app.tour.repository.TourRepository
import geofencing.SightCacheImpl
import zentavan.GetDiscoveredSights
import zentavan.HasFinishedGame
import zentavan.SightChecker
import zentavan.SightMarkerUnvisited
import zentavan.SightMarkerVisited
import gameoverview.GameOverviewViewModel.GamePlayStatus
import gameoverview.GameOverviewViewModel.GameScore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class DefaultGameOverviewViewModel(
    private val tourId: Int,
    private val tourRepository: TourRepository,
    override val getDiscoveredSights: GetDiscoveredSights,
    private val controller: SightCacheImpl,
    isConsentGranted: SightChecker,
    private val grantConsent: SightMarkerUnvisited,
    private val revokeConsent: SightMarkerVisited,
    private val hasFinishedGame: HasFinishedGame
) : GameOverviewViewModel() {
    /**
     * Loaded on first access, which already happens during construction through the score
     * initializer; the !! throws if the repository returns null for tourId.
     */
    private val tour by lazy {
        tourRepository.getTourById(tourId)!!
    }
    private val consentGranted = MutableStateFlow(isConsentGranted.isGranted(tourId))
    /**
     * Total counts only non-premium sights: a tour with 5 sights, 2 of them premium, gives total
     * 3.
     */
    private val score: GameScore = GameScore(
        score = 0,
        total = loadTour().sights.filter { !it.isPremium() }.size
    )
    private val scoreFlow = MutableStateFlow(score)
    /**
     * Eagerly shared, so it reflects consent and finished state from construction; until
     * hasFinished emits, isFinished stays false.
     */
    private val gamePlayStatusFlow = combine(
        consentGranted,
        hasFinishedGame.hasFinished(tourId)
    ) { consent, hasFinished ->
        GamePlayStatus(
            isActive = consent,
            isFinished = hasFinished
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        initialValue = GamePlayStatus(
            isActive = isConsentGranted.isGranted(tourId),
            isFinished = false // do not know - wait for hasFinished
        )
    )

    override val gamePlayStatus: StateFlow<GamePlayStatus>
        get() = gamePlayStatusFlow
    override val scores: MutableStateFlow<GameScore>
        get() = scoreFlow

    init {
        viewModelScope.launch {
            // StateFlow hands the current value to a new collector, so the initial consent is
            // written back once at startup, and repeated equal values are not re-emitted.
            consentGranted.collectLatest {
                if (it) grantConsent.setGranted(tourId)
                else revokeConsent.setRevoked(tourId)
            }
        }
        viewModelScope.launch {
            // Copying from score keeps total fixed while score becomes the number of non-premium
            // sights discovered so far.
            getDiscoveredSights.getDiscoveredSights(tourId).collectLatest { discovered ->
                scoreFlow.value = score.copy(score = discovered.count { !it.isPremium() })
            }
        }
        viewModelScope.launch {
            hasFinishedGame.hasFinished(tourId).collectLatest {
                // disallow play once the game is finished
                if (it) consentGranted.value = false
            }
        }
    }

    override fun loadTour(): Tour = tour
    override fun startGeofencing(context: Context) {
        consentGranted.value = true // consent + start are in sync
        controller.start(context, loadTour())
    }
    override fun stopGeofencing(context: Context) {
        // The controller is stopped before consent is cleared, and clearing consent then persists
        // the revocation through the collector in init.
        controller.stop(context)
        consentGranted.value = false
    }
}
