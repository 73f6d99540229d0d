/*
 * Maps a category ID to a drawable resource for the filter list. It returns null for IDs it does
 * not list, and also returns null whenever BuildFlavor.hasCategoryIcons() is false.
 */
package app.filter

import androidx.annotation.DrawableRes
import app.config.BuildFlavor
import com.quadatec.futurehistory.taunusstein.R

object CategoryIconMapper {
  /**
   * The displayed icon is dependent on 2 factors:
   * - the flavorUtils icon configuration
   * - the category
   */
  @JvmStatic @DrawableRes fun iconResForCategory(categoryId: Int): Int? {
    // FilterViewModel's iconOrdering lists these same IDs in this same order, so keep the two in
    // step when adding an ID.
    val iconRes =  when (categoryId) {
      901 -> R.drawable.ic_filter_sakralbauten
      13 -> R.drawable.ic_filter_schloesser_burgen
      900 -> R.drawable.ic_filter_oeffentliche_bauten
      902 -> R.drawable.ic_filter_wohnbauten_siedlungen_icon
      899 -> R.drawable.ic_filter_industrie_und_technik
      12 -> R.drawable.ic_filter_gaerten_und_parks
      11 -> R.drawable.ic_filter_ausgrabungen
      1880 -> R.drawable.ic_filter_muehlen_haemmer
      else -> null
    }
    return if (BuildFlavor.hasCategoryIcons()) iconRes else null
  }
}
