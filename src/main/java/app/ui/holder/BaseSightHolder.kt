package app.ui.holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.LocationTracker
import app.model.Sight
import app.sight.SightsManager
import com.bumptech.glide.Glide
import com.quadatec.futurehistory.taunusstein.R

/** A row of a sight list: the sight's thumbnail and title, numbered by its place in a selected tour. */
abstract class BaseSightHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    protected var sight: Sight? = null
    private var label = ""
    private val image: ImageView = itemView.findViewById(R.id.sight_thumb_image)
    private val title: TextView = itemView.findViewById(R.id.sight_thumb_title)

    /** position is the row's place in a selected tour, or -1 when the list is not a tour. */
    open fun bind(sight: Sight, position: Int) {
        this.sight = sight
        val name = sight.getDisplayTitle(itemView.context, SightsManager.getInstance())
        label = if (position == -1) name else "${position + 1}. $name"
        title.text = label
        Glide.with(itemView).load(sight.loadThumbnail(itemView.context)).into(image)
    }

    /** Adds the sight's current distance to the title (nothing while it is unknown). */
    fun refresh() {
        val distance = sight?.let { LocationTracker.formatDistance(itemView.context, it.distance) }.orEmpty()
        title.text = if (distance.isEmpty()) label else "$label · $distance"
    }
}
