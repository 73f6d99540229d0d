package app.ui.holder

import android.view.View
import app.model.Sight

/** A grid cell of a sight; a tap opens the sight. */
class SightHolder(itemView: View, callback: SightCallback) : BaseSightHolder(itemView) {

    fun interface SightCallback {
        fun openSight(sight: Sight)
    }

    init {
        itemView.setOnClickListener { sight?.let(callback::openSight) }
    }
}
