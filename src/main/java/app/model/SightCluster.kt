package app.model

import com.google.android.gms.maps.model.LatLng

/**
 * One place on the map with the sights standing there (sights at nearly the same position).
 */
class SightCluster {
    var position: LatLng? = null

    private val sightList = ArrayList<Sight>()

    val sights: List<Sight> get() = sightList

    /** The cluster's only sight; setting it replaces the cluster's sights with this one. */
    var sight: Sight?
        get() = sightList.firstOrNull()
        set(value) {
            sightList.clear()
            value?.let { sightList.add(it) }
        }

    fun addSight(sight: Sight) {
        sightList.add(sight)
    }

    fun containsSightId(sightId: Int) = sightList.any { it.getSightId() == sightId }

    companion object {
        /** The first cluster holding the sight, or null. */
        @JvmStatic
        fun findForSight(clusters: List<SightCluster>, sight: Sight?): SightCluster? =
            sight?.let { clusters.firstOrNull { cluster -> cluster.containsSightId(it.getSightId()) } }

        @JvmStatic
        fun find(clusters: List<SightCluster>, sight: Sight?) = findForSight(clusters, sight)
    }
}
