/*
 * Binds one author row. The checkbox label combines name and count through a format string, and
 * the check state comes from the model. A fresh listener writes each toggle back into the model
 * before notifying AuthorCheckedListener.
 */
package app.filter

import android.view.View
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import com.quadatec.futurehistory.taunusstein.R

class FilterAuthorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
  private val checkBox = itemView.findViewById<AppCompatCheckBox>(R.id.check_box)

  fun bind(model: FilterAuthorUiModel, listener: AuthorCheckedListener) {
    checkBox.text =
      itemView.resources.getString(R.string.sight_filter_category, model.name, model.count)
    // The previous row's listener is dropped first, so restoring the check does not toggle it.
    checkBox.setOnCheckedChangeListener(null)
    checkBox.isChecked = model.isActive

    checkBox.setOnCheckedChangeListener { _, isChecked ->
      model.isActive = isChecked
      listener.onAuthorToggled(model)
    }
  }
}
