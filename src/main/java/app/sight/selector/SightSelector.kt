package app.sight.selector

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.model.Sight
import ar.SightViewModel
import zentavan.SightUpdater

/** Factory of the camera overlay screen's SightViewModel; deadline is the game tour id (-1 for none). */
class SightSelector(
    private val sight: Sight,
    private val sights: List<Sight>,
    private val deadline: Int,
    private val adapter: SightUpdater
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        SightViewModel(sight, sights.toMutableList(), deadline, adapter) as T
}
