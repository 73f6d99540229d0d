package ar

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.model.Sight
import kotlinx.coroutines.launch
import zentavan.SightUpdater

/**
 * State of the camera overlay screen: the sights to choose from (the screen sorts this list in
 * place) and the one shown. Opened from a game tour (tourId != -1), the shown sight is recorded as
 * discovered.
 */
class SightViewModel(
    var sight: Sight,
    val sights: MutableList<Sight>,
    private val tourId: Int,
    private val sightUpdater: SightUpdater
) : ViewModel() {

    init {
        if (tourId != -1) {
            viewModelScope.launch { sightUpdater.updateSight(sight.getSightId(), STATE_DISCOVERED) }
        }
    }

    companion object {
        /** The state value a discovered sight is stored with. */
        const val STATE_DISCOVERED = 1
    }
}
