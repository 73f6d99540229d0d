package app.ui.holder

import android.view.View
import app.model.Sight

/** A small thumbnail of a sight below the map; a tap selects the sight. */
class ThumbHolder(itemView: View, callback: ThumbCallback) : BaseSightHolder(itemView) {

    fun interface ThumbCallback {
        fun onThumbClicked(sight: Sight)
    }

    init {
        itemView.setOnClickListener { sight?.let(callback::onThumbClicked) }
    }
}
