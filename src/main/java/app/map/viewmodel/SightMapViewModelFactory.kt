/*
 * Supplies SightMapViewModel instances with the sight, tour id, repository and manager they need;
 * create ignores the requested class and casts the new instance to T.
 */
package app.map.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.model.Sight
import app.sight.SightsManager
import app.tour.repository.TourRepository

class SightMapViewModelFactory(
    private val sight: Sight,
    private val tourId: Int,
    private val tourRepository: TourRepository,
    private val sightsManager: SightsManager,
) : ViewModelProvider.NewInstanceFactory() {
  override fun <T : ViewModel> create(modelClass: Class<T>): T {

    return SightMapViewModel(sight, tourId, tourRepository, sightsManager) as T
  }
}
