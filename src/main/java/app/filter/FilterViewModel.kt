/*
 * Builds the author and category filter rows from sight counts, the current filter selection and
 * taxonomy names. Selected category IDs that have no sights are still listed with a count of 0.
 * When category icons are enabled, the icon categories come first in a fixed order.
 */
package app.filter

import androidx.lifecycle.ViewModel
import app.config.BuildFlavor
import app.sight.SightsManager
import app.sight.TaxonomyModel
import util.HtmlFormatter

class FilterViewModel(
    private val flavorUtils: BuildFlavor,
    private val filterModel: FilterState,
    private val sightsManager: SightsManager,
    private val taxonomyModel: TaxonomyModel
) : ViewModel() {
  /**
   * Both flags are computed once, on first access, from flavorUtils.isFilterEnabled().
   */
  val isCategoryFilterEnabled by lazy { flavorUtils.isFilterEnabled() }
  val isAuthorFilterEnabled by lazy { flavorUtils.isFilterEnabled() }

  fun getAuthorFilters(): List<FilterAuthorUiModel> =
    sightsManager.countByAuthor().toMap().map { author ->
      FilterAuthorUiModel(
        name = author.key,
        isActive = filterModel.authors.contains(author.key),
        count = author.value
      )
    }

  fun getCategoryFilters(): List<FilterCategoryUiModel> {
    val counts = sightsManager.countByCategoryId()
    val fillCategoryIds = filterModel.categoryIds
        .iterator()
        .asSequence()
        .filter { !counts.containsKey(it) }
        .map { it to 0 }
        .toMap()

    // Example: counts {900:3, 5:2} with selection {7} gives all = {900:3, 5:2, 7:0}. With icons,
    // sorting gives the order 5, 7, 900, then 900 is pulled into the icon map, so the final order
    // is 900, 5, 7.
    var all = counts + fillCategoryIds

    // If icons shall be included, we need to rearrange in a proper order
    val arrangedCategories = if (BuildFlavor.hasCategoryIcons()) {
      val iconOrdering = listOf(901, 13, 900, 902, 899, 12, 11, 1880)
      all = all.toSortedMap(naturalOrder()).toMap()
      val iconCategories = LinkedHashMap<Int, Int>()
      iconOrdering.forEach { key ->
        all[key]?.let {
          iconCategories[key] = it
          all -= key
        }
      }
      iconCategories
    } else {
      mapOf()
    }

    return (arrangedCategories + all)
        .entries
        .mapNotNull { category ->
          val name = getCategoryNames()[category.key]
          name?.let {
            FilterCategoryUiModel(
              id = category.key,
              name = HtmlFormatter.stripHtml(name),
              isActive = filterModel.categoryIds.contains(category.key),
              count = category.value
            )
          }
        }
  }

  private fun getCategoryNames() = taxonomyModel.getMap(TaxonomyModel.TYPE_CATEGORY)
}
