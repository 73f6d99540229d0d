package clustering

import com.google.maps.android.clustering.ClusterItem

/** An item on the map that the marker clustering may group; it keeps the map's default z-index. */
interface MapClusterItem : ClusterItem {
    override fun getZIndex(): Float? = null
}
