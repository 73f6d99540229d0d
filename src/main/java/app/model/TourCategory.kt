/*
 * Pairs a fixed category index with its tours and turns that index into a string resource ID for
 * the category's display name, resolved once at construction from a table of 32 entries. Equality,
 * hashing and the text form rest only on the index and the tour list, so two instances built from
 * the same index and equal lists compare equal.
 */
package app.model

import com.quadatec.futurehistory.taunusstein.R

/**
 * Immutable data class representing a category of tours. Category indices are used to label Tour
 * categories (this is a fixed value)
 *
 * @property tours List<Tour> the Tours associated with this category
 */
class TourCategory(private val categoryIndex:Int, val tours:List<Tour>){

    /**
     * A name's position in this list is its category index: indices 0 through 31 map to the
     * resource of the same number, so the entries must stay in this order.
     */
    private val nameResIds =
            arrayListOf(R.string.tour_list_tour_category_name_0,
            R.string.tour_list_tour_category_name_1,
            R.string.tour_list_tour_category_name_2,
            R.string.tour_list_tour_category_name_3,
            R.string.tour_list_tour_category_name_4,
            R.string.tour_list_tour_category_name_5,
            R.string.tour_list_tour_category_name_6,
            R.string.tour_list_tour_category_name_7,
            R.string.tour_list_tour_category_name_8,
            R.string.tour_list_tour_category_name_9,

                    R.string.tour_list_tour_category_name_10,
                    R.string.tour_list_tour_category_name_11,
                    R.string.tour_list_tour_category_name_12,
                    R.string.tour_list_tour_category_name_13,
                    R.string.tour_list_tour_category_name_14,
                    R.string.tour_list_tour_category_name_15,
                    R.string.tour_list_tour_category_name_16,
                    R.string.tour_list_tour_category_name_17,
                    R.string.tour_list_tour_category_name_18,
                    R.string.tour_list_tour_category_name_19,

                    R.string.tour_list_tour_category_name_20,
                    R.string.tour_list_tour_category_name_21,
                    R.string.tour_list_tour_category_name_22,
                    R.string.tour_list_tour_category_name_23,
                    R.string.tour_list_tour_category_name_24,
                    R.string.tour_list_tour_category_name_25,
                    R.string.tour_list_tour_category_name_26,
                    R.string.tour_list_tour_category_name_27,
                    R.string.tour_list_tour_category_name_28,
                    R.string.tour_list_tour_category_name_29,

                    R.string.tour_list_tour_category_name_30,
                    R.string.tour_list_tour_category_name_31)


    
    /**
     * Returns the string resource ID of the category's name. Unknown category indices fall back
     * to the first category name.
     *
     * @return Int the category's localization key
     */
    val nameResId:Int = if(categoryIndex < 0 || categoryIndex > nameResIds.lastIndex) nameResIds[0] else
        nameResIds[categoryIndex]

      /**
       * nameResId is not compared because it follows from categoryIndex; any change to the
       * compared fields must be mirrored in hashCode.
       */
      override  fun equals(other: Any?): Boolean {
            return when {
                this===other -> true
                other !is TourCategory -> false
                else -> {
                    // Uses List equality, so the order of the tours matters and each Tour's own
                    // equals decides whether elements match.
                    categoryIndex==other.categoryIndex && tours==other.tours
                }
            }
        }

        override  fun hashCode(): Int {
            var result = categoryIndex.hashCode()
            // Combines the two hashes with the usual multiplier of 31; for example, index 2 with
            // an empty list (hash 1) gives 31*2+1 = 63.
            result = 31 * result + tours.hashCode()
            return result
        }

        /**
         * Labels the index as id and leaves out the resolved name resource.
         */
        override  fun toString(): String {
            return "TourCategory(id=$categoryIndex, tours=$tours)"
        }
}
