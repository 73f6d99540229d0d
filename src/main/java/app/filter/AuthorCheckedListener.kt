package app.filter

/**
 * Listener for checking author filters
 */
interface AuthorCheckedListener {
  /**
   * Called after the author's isActive already holds the new checked state.
   */
  fun onAuthorToggled(author: FilterAuthorUiModel)
}
