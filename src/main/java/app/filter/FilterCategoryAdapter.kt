/*
 * RecyclerView adapter for category checkbox rows, using the same layout as the author list.
 * setCategories swaps in a new list and redraws every row. Bound rows receive the shared listener,
 * and FilterCategoryViewHolder writes toggles into the same model objects the caller supplied.
 */
package app.filter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.quadatec.futurehistory.taunusstein.R

class FilterCategoryAdapter(
  private val listener: CategoryCheckedListener
) : RecyclerView.Adapter<FilterCategoryViewHolder>() {
  private val categories = mutableListOf<FilterCategoryUiModel>()

  override fun onBindViewHolder(holder: FilterCategoryViewHolder, position: Int) {
    holder.bind(categories[position], listener)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterCategoryViewHolder {
    val view = LayoutInflater.from(parent.context)
      .inflate(R.layout.sight_filter_check_box_with_drawable, parent, false)
    return FilterCategoryViewHolder(view)
  }

  fun setCategories(data: List<FilterCategoryUiModel>) {
    categories.clear()
    categories.addAll(data)
    notifyDataSetChanged()
  }

  override fun getItemCount() = categories.size
}
