/*
 * Extends TourAdapter. Once placeholders are enabled, the list shows at most seven rows, and a
 * seventh row is a placeholder instead of a tour card. Clicking that placeholder reports the ids
 * of all tours to the listener.
 */
package app.tour2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.quadatec.futurehistory.taunusstein.R
import app.dialog.TourListener
import app.model.Tour

internal class TourListAdapter(
        private val tours: List<Tour>, clickListener: TourListener
) : TourAdapter(tours, clickListener) {
    /**
     * Starts false, and nothing here sets it back after enablePlaceholders.
     */
    private var showPlaceholders: Boolean = false

    private fun placeholderCount(): Int {
        return tours.size.coerceAtMost(7)
    }

    override fun getItemCount(): Int {
        return if (showPlaceholders) placeholderCount() else super.getItemCount()
    }

    override fun getItemViewType(position: Int): Int {
        // With placeholders on, 10 tours give 7 rows: positions 0–5 are cards (type 0) and
        // position 6 is the placeholder (type 1). 5 tours give 5 cards and no placeholder.
        return if (showPlaceholders && position >= 6) 1 else 0
    }

    fun enablePlaceholders() {
        showPlaceholders = true
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == 0) {
            super.onBindViewHolder(holder, position)
            (holder as TourCardViewHolder).bindCard(
                tours[position],
                isGeofenced(position)
            )
        } else {
            (holder as PlaceholderViewHolder).bind(tours, listener)
        }
    }

    override fun onCreateViewHolder(
            parent: ViewGroup, viewType: Int
    ): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            TourCardViewHolder(
                    LayoutInflater.from(parent.context)
                            .inflate(R.layout.view_tour_card_item, parent, false)
            )
        } else {
            PlaceholderViewHolder(
                    LayoutInflater.from(parent.context)
                            .inflate(R.layout.view_tour_card_item_placeholder, parent, false)
            )
        }
    }

    internal inner class PlaceholderViewHolder(
            itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        fun bind(tours: List<Tour>, clickListener: TourListener) {
            // The ids cover every tour in the list, including those already shown as cards.
            val chosenTourIds = mutableListOf<Int>()

            tours.forEach { chosenTourIds.add(it.id) }

            // The listener must be a TourListener.SelectionListener, otherwise this cast throws
            // when the row is clicked.
            itemView.setOnClickListener {
                (clickListener as TourListener.SelectionListener)
                        .onSelectionChanged(chosenTourIds, this@TourListAdapter.title)
            }
        }

    }

    companion object
}
