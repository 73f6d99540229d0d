/*
 * Ignores modelClass and always returns a new SightViewModel built from the three held
 * dependencies.
 */
package sight.pager

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.sight.SightsManager
import app.sight.TourPreferences
import app.tour.repository.TourRepository

class SightViewModelFactory(
    private val sightsManager: SightsManager,
    private val settings: TourPreferences,
    private val tourRepository: TourRepository
) : ViewModelProvider.NewInstanceFactory() {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // A new model is built on each call; keeping one per owner is left to ViewModelProvider.
        return SightViewModel(sightsManager, settings, tourRepository) as T
    }
}
