package app.filter

import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import app.config.BuildFlavor
import com.quadatec.futurehistory.taunusstein.R

class FilterCategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
  private val icon = itemView.findViewById<ImageView>(R.id.drawable)
  private val checkBox = itemView.findViewById<AppCompatCheckBox>(R.id.check_box)

  fun bind(model: FilterCategoryUiModel, listener: CategoryCheckedListener) {
    // Without category icons in this flavor the icon is hidden, and the mapper also returns null.
    icon.visibility = if (BuildFlavor.hasCategoryIcons()) View.VISIBLE else View.GONE
    // Resource 0 clears the icon of a previously bound category.
    icon.setImageResource(CategoryIconMapper.iconResForCategory(model.id) ?: 0)
    checkBox.text =
      itemView.resources.getString(R.string.sight_filter_category, model.name, model.count)
    // The previous row's listener is dropped first, so restoring the check does not toggle it.
    checkBox.setOnCheckedChangeListener(null)
    checkBox.isChecked = model.isActive

    // The model is updated before the listener runs, so it sees the new state.
    checkBox.setOnCheckedChangeListener { _, isChecked ->
      model.isActive = isChecked
      listener.onCategoryToggled(model)
    }
  }
}
