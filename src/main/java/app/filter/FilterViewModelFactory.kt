/*
 * Supplies FilterViewModel to ViewModelProvider with its four dependencies; create ignores
 * modelClass and always returns a FilterViewModel cast to T.
 */
package app.filter

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.config.BuildFlavor
import app.sight.SightsManager
import app.sight.TaxonomyModel

class FilterViewModelFactory(
  private val flavorUtils: BuildFlavor,
  private val filterModel: FilterState,
  private val sightsManager: SightsManager,
  private val taxonomyModel: TaxonomyModel
) : ViewModelProvider.NewInstanceFactory() {
  override fun <T : ViewModel> create(modelClass: Class<T>): T =
    FilterViewModel(flavorUtils, filterModel, sightsManager, taxonomyModel) as T
}
