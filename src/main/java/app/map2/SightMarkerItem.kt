/*
 * Wraps one sight as a cluster item carrying title, position and count, and turns its mutable
 * selected and visited flags into a marker icon. createIcon reads the flags at call time, so
 * setter changes show only in icons built afterwards.
 */
package app.map2

import android.content.Context
import clustering.MapClusterItem
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng

/**
 * Represents a Sight item on the map.
 */
class SightMarkerItem(sightTitle: String, position: LatLng, private val count: Int,
                       private val context: Context, private var visited : Boolean = false, private var selected: Boolean = false) : MapClusterItem {
    private val title = sightTitle
    private val position = position

    override fun getSnippet(): String? {
        return null
    }

    fun createIcon(): BitmapDescriptor {




        // Selected outranks visited, which outranks count: both flags true gives the selected
        // image; with neither flag set, count 3 gives the multiple-marker image and count 1 the
        // single one.
        return BitmapDescriptorFactory.fromBitmap(if (this.selected) {
            MapMarkerHelper.createSelectedBitmap(context)
        } else if (this.visited) {
            MapMarkerHelper.createVisitedBitmap(context)
        } else {
            MapMarkerHelper.createMarkerBitmap(context, count)
        })
    }

    fun isSelected(): Boolean {
        return this.selected
    }

    fun setSelected(selected: Boolean) {
        this.selected = selected
    }

    fun setVisited(visited: Boolean) {
        this.visited = visited
    }

    override fun getPosition(): LatLng {
        return position
    }

    override fun getTitle(): String? {
        return title
    }
}
