/*
 * Declares what a game overview screen can read and call: status and score as StateFlows, the
 * tour, and starting or stopping geofencing. Being sealed, its subclasses must be in this package
 * and module.
 */
package gameoverview

import android.content.Context
import androidx.lifecycle.ViewModel
import app.model.Tour
import zentavan.GetDiscoveredSights
import kotlinx.coroutines.flow.StateFlow

sealed class GameOverviewViewModel : ViewModel() {
    abstract val gamePlayStatus: StateFlow<GamePlayStatus>
    abstract val scores: StateFlow<GameScore>
    abstract val getDiscoveredSights: GetDiscoveredSights
    abstract fun loadTour(): Tour
    abstract fun startGeofencing(context: Context)
    abstract fun stopGeofencing(context: Context)

    data class GamePlayStatus(
        val isActive: Boolean,
        val isFinished: Boolean
    )

    /**
     * score counts discovered non-premium sights and total the non-premium sights in the tour, as
     * filled in by DefaultGameOverviewViewModel.
     */
    data class GameScore(
        val score: Int,
        val total: Int
    )
}
