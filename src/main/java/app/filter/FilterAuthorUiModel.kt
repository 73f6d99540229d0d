/*
 * Author row state; isActive is changed in place when its checkbox toggles.
 */
package app.filter

data class FilterAuthorUiModel(
  val name: String,
  var isActive: Boolean,
  val count: Int
)
