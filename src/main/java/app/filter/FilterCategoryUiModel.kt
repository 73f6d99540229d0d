/*
 * Category row state keyed by taxonomy ID; isActive changes on toggle.
 */
package app.filter

data class FilterCategoryUiModel(
  val id: Int,
  val name: String,
  var isActive: Boolean,
  val count: Int
)
