package app.filter

/**
 * Listener for checking filters
 */
interface CategoryCheckedListener {
  /**
   * Called after the category's isActive already holds the new checked state.
   */
  fun onCategoryToggled(category: FilterCategoryUiModel)
}
