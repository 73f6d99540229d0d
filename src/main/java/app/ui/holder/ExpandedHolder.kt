package app.ui.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.model.Sight
import com.quadatec.futurehistory.taunusstein.R

/**
 * The large card of the selected sight below the map, with buttons to the previous and next sight,
 * to the route and to close the card. A tap on the card opens the sight.
 */
class ExpandedHolder(itemView: View, private val callback: ExpandedCallback) : BaseSightHolder(itemView) {

    interface ExpandedCallback {
        fun onPreviousClicked()
        fun onNavigateClicked(sight: Sight)
        fun onSightClicked(sight: Sight)
        fun onNextClicked()
        fun onCloseClicked()
    }

    private val actions = LayoutInflater.from(itemView.context)
        .inflate(R.layout.view_sight_expanded_actions, itemView as ViewGroup, false)
    private val previousButton: View = actions.findViewById(R.id.sight_expanded_previous)
    private val nextButton: View = actions.findViewById(R.id.sight_expanded_next)

    init {
        (itemView as ViewGroup).addView(actions)
        itemView.setOnClickListener { sight?.let(callback::onSightClicked) }
        previousButton.setOnClickListener { callback.onPreviousClicked() }
        nextButton.setOnClickListener { callback.onNextClicked() }
        actions.findViewById<View>(R.id.sight_expanded_navigate).setOnClickListener { sight?.let(callback::onNavigateClicked) }
        actions.findViewById<View>(R.id.sight_expanded_close).setOnClickListener { callback.onCloseClicked() }
    }

    override fun bind(sight: Sight, position: Int) {
        super.bind(sight, position)
        // ThumbSightAdapter marks a sight with a neighbour before it as cached and one with a
        // neighbour after it as offline.
        previousButton.visibility = if (sight.isCached()) View.VISIBLE else View.INVISIBLE
        nextButton.visibility = if (sight.isOffline()) View.VISIBLE else View.INVISIBLE
    }

    /** Only the expanded card shows the buttons. */
    fun setExpanded(expanded: Boolean) {
        actions.visibility = if (expanded) View.VISIBLE else View.GONE
    }
}
