/*
 * RecyclerView adapter that shows one checkbox row per author. setAuthors replaces the held list,
 * and each row is inflated from the shared checkbox-with-drawable layout. Binding hands the row's
 * model and the single listener to FilterAuthorViewHolder, which reports toggles back.
 */
package app.filter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.quadatec.futurehistory.taunusstein.R

class FilterAuthorAdapter(
    private val listener: AuthorCheckedListener
) : RecyclerView.Adapter<FilterAuthorViewHolder>() {

  private val authors = mutableListOf<FilterAuthorUiModel>()

  override fun onBindViewHolder(holder: FilterAuthorViewHolder, position: Int) {
    holder.bind(authors[position], listener)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterAuthorViewHolder {
    val view = LayoutInflater.from(parent.context)
      .inflate(R.layout.sight_filter_check_box_with_drawable, parent, false)
    return FilterAuthorViewHolder(view)
  }

  fun setAuthors(data: List<FilterAuthorUiModel>) {
    authors.clear()
    authors.addAll(data)
    notifyDataSetChanged()
  }

  override fun getItemCount() = authors.size
}
