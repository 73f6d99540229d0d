/*
 * Holds the sights map screen's state in an Android ViewModel and drives what is drawn on the map:
 * clustered sight markers, the selected sight and group, the tour KML layer and route polylines.
 * createClusterManager has to run before markers are added, because adding, clustering and icon
 * refresh all go through the stored cluster manager and do nothing while it is null.
 * updateMapMarkers builds one marker per sight group and maps every sight id to its group's marker
 * in sightsManager.markers. Marker clicks, list selections and visited highlighting all look
 * markers up in that map. Every selection ends in selectGroup, which updates marker icons,
 * selectedSight and the selectedGroup LiveData.
 */
package com.quadatec.futurehistory.main

import android.content.Context
import android.util.Base64
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.config.BuildFlavor
import app.map2.ClusterRenderer
import app.map2.SightMarkerItem
import app.model.Sight
import app.model.SightCluster
import app.model.Tour
import app.sight.SightsManager
import app.tour.geofence.TourGeofenceStarter
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.PolyUtil
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm
import com.google.maps.android.collections.GroundOverlayManager
import com.google.maps.android.collections.MarkerManager
import com.google.maps.android.collections.PolygonManager
import com.google.maps.android.collections.PolylineManager
import com.google.maps.android.data.kml.KmlLayer
import java.io.ByteArrayInputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import markers.toMarkers
import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParserException
import sights.usecase.SightsSource
import sights.usecase.UnlockedSightsSource
import app.media.store.IsVisitedSightFeatureAvailable
import app.media.store.MediaStore

/**
 * State of the sights map: selected sight and group, display mode, marker
 * clustering, the loaded tour KML layer and the drawn direction polylines.
 */
class SightsMapViewModel(

        private val unlockedSights: UnlockedSightsSource,
        private val visibleOnMapSights: SightsSource,
        private val visitedSights: MediaStore,
        private val sightsManager: SightsManager,
        private val geofencingController: TourGeofenceStarter,
        isVisitedSightFeatureAvailable: IsVisitedSightFeatureAvailable

) : ViewModel() {

    /** Display modes of the map screen. */
    enum class MapViewState {
        MAP,
        EXPANDED,
        GRID
    }

    /** True when [setViewState] was last called with EXPANDED while the state already was EXPANDED. */
    @JvmField
    var isExpanded = false

    /**
     * Written only by selectGroup; becomes null after clearSelection.
     */
    var selectedSight: Sight? = null
        private set
    private var visibleBounds: LatLngBounds? = null

    /**
     * Fixed at construction: satellite mode is on for demo and test builds only.
     */
    private val satelliteModeEnabled: Boolean = BuildFlavor.isDemo() || BuildFlavor.current.isTest()

    /** Current display mode (map / grid / expanded). */
    private val viewState = MutableLiveData(MapViewState.MAP)
    /**
     * Holds the group of the current selection, or null after clearSelection; exposed read-only
     * through clusterLiveData.
     */
    private val selectedGroup = MutableLiveData<SightCluster>()

    /**
     * Replaced as a whole by setSightGroups; findGroupOf searches it when a sight is picked from
     * the list.
     */
    private val sightGroups: MutableList<SightCluster> = mutableListOf()

    /**
     * Null until createClusterManager runs; every call made through it is skipped until then.
     */
    private var clusterManager: ClusterManager<SightMarkerItem>? = null
    private var clusterRenderer: ClusterRenderer? = null
    private var markerManager: MarkerManager? = null
    private var highlightPolygon: Polygon? = null
    private var tourLayer: KmlLayer? = null
    /**
     * Filled by drawDirections and emptied by clearPolylines.
     */
    private val polylines: MutableList<Polyline> = mutableListOf()
    /**
     * The one item drawn with the selected icon, or null.
     */
    private var selectedMarker: SightMarkerItem? = null

    /** While set, marker clicks and sight selections are ignored. */
    private var interactionLocked = false

    /** True while the user moves the map (see [setMoving]). */
    val isCameraMoving get() = interactionLocked

    /** False while the sights list below the map may be out of date. */
    var sightsListUpdated = false

    @JvmField
    var firstLoad = true

    /**
     * Visited highlighting only starts when the feature is available; it then keeps collecting for
     * the ViewModel's lifetime.
     */
    init {
        if (isVisitedSightFeatureAvailable()) {
            highlightVisitedSights()
        }
    }

    /**
     * Clears the previous item's selected icon and sets the new one's. Passing the already
     * selected item returns early, and passing null only clears the previous one.
     */
    private fun selectMarker(marker: SightMarkerItem?) {
        val prev = selectedMarker
        if (prev != null) {
            if (prev == marker) return
            selectedMarker?.setSelected(false)
            selectedMarker?.let(::refreshMarkerIcon)
            selectedMarker = null
        }
        if (marker != null) {
            selectedMarker = marker
            marker.setSelected(true)
            refreshMarkerIcon(marker)
        }
    }

    /**
     * The LiveData is written last, so its observers already see the new marker state and
     * selectedSight.
     */
    private fun selectGroup(group: SightCluster?, sight: Sight?, marker: SightMarkerItem?) {
        selectMarker(marker)
        selectedSight = sight
        selectedGroup.value = group
    }

    /** Redraws the map marker at the item's position with the item's current icon. */
    private fun refreshMarkerIcon(marker: SightMarkerItem) {
        // Matches by position, so the first map marker at the item's coordinates gets the new
        // icon; if no marker matches, nothing is redrawn.
        clusterManager?.markerCollection?.markers
            ?.find { it.position == marker.getPosition() }
            ?.setIcon(marker.createIcon())
    }

    /**
     * One map item per group: its title is the first sight's title in that sight's resolved
     * language, and its count is the group size. group.position must not be null.
     */
    private fun addGroupMarker(context: Context, group: SightCluster, isVisited: Boolean) {
        val primary = group.sights[0]
        val language = sightsManager.resolveLanguage(primary)
        var marker = SightMarkerItem(
            primary.getTitle(language),
            group.position!!,
            group.sights.size,
            context,
            isVisited
        )
        // While a group is selected and a selected marker exists, a group that contains any sight
        // of the selected group reuses that selected item, so the selection survives a marker
        // rebuild.
        val selected = selectedGroup.value
        if (selected != null) {
            selected.sights.forEach { sight ->
                selectedMarker?.also { currentSelected ->
                    if (group.containsSightId(sight.getSightId())) {
                        marker = currentSelected
                    }
                }
            }
        }
        clusterManager?.addItem(marker)

        for (i in group.sights.indices) {
            // Every sight of the group maps to the same item; a group of 3 sights adds 3 entries
            // that all point to one marker.
            sightsManager.markers[group.sights[i].getSightId()] = marker
        }
    }

    private fun highlightVisitedSights() {
        viewModelScope.launch {
            visitedSights().collect { visitedSightList ->
                visitedSightList.forEach {
                    // Any exception for one id is caught by runCatching, and the loop goes on with
                    // the next id.
                    runCatching {
                        val visitedMarker = sightsManager.markers.get(it)
                        visitedMarker.setVisited(true)
                        refreshMarkerIcon(visitedMarker)
                    }
                }
            }
        }
    }

    /**
     * Rebuilds all markers: cluster items and the id map are cleared first, so no stale entries
     * stay. Demo builds show unlocked sights and other builds the sights visible on the map.
     * Visited ids are read once for the first icons; later changes come through
     * highlightVisitedSights.
     */
    suspend fun updateMapMarkers(context: Context) {
        clusterManager?.clearItems()
        sightsManager.markers.clear()
        val sightGroups = if (BuildFlavor.isDemo()) {
            unlockedSights().toMarkers()
        } else {
            visibleOnMapSights().toMarkers()
        }
        // Kept for findGroupOf, which finds the group of a sight selected from the list.
        setSightGroups(sightGroups)
        val visitedIds = visitedSights().first()
        sightGroups.forEach { group ->
            addGroupMarker(context, group, visitedIds.contains(group.sights[0].getSightId()))
        }
        // Re-runs clustering so the new items are drawn.
        clusterManager?.cluster()
    }

    fun setViewState(state: MapViewState) {
        // True only when EXPANDED is requested while already EXPANDED: MAP then EXPANDED gives
        // false, a second EXPANDED gives true, and any other state gives false.
        isExpanded = viewState.value == state && state == MapViewState.EXPANDED
        // Writing only on change keeps observers from being notified twice for the same state.
        if (viewState.value != state) viewState.value = state
    }

    /** Blocks marker clicks and sight selections while [locked] is true (the user moves the map). */
    fun setMoving(locked: Boolean) {
        interactionLocked = locked
    }

    /**
     * Always returns true, which marks the click as handled. A click on the selected marker clears
     * the selection; otherwise the group's first sight is selected.
     */
    fun onMarkerClick(marker: SightMarkerItem): Boolean {
        if (interactionLocked) return true
        if (marker.isSelected()) {
            clearSelection()
            return true
        }
        val group = sightsManager.getClusterForMarker(marker)
        if (group != null) {
            selectGroup(group, group.sights[0], marker)
        }
        return true
    }

    fun onSightSelected(sight: Sight?) {
        if (interactionLocked) return
        // Null, and the sight that is already selected, are ignored.
        if (sight != selectedSight && sight != null) {
            val group = findGroupOf(sight)
            // The group comes from the list kept by setSightGroups; the marker comes from the id
            // map built by updateMapMarkers.
            selectGroup(group, sight, sightsManager.markers[sight.getSightId()])
        }
    }

    fun setHighlightPolygon(polygon: Polygon?) {
        highlightPolygon = polygon
    }

    fun removeHighlightPolygon() {
        // The field is set to null after removal, so a second call does nothing.
        highlightPolygon?.also {
            it.remove()
            highlightPolygon = null
        }
    }

    fun setVisibleBounds(bounds: LatLngBounds?) {
        visibleBounds = bounds
    }

    fun setSightGroups(groups: List<SightCluster>?) {
        sightGroups.clear()
        // A null argument throws here, after the list has already been cleared.
        sightGroups.addAll(groups!!)
    }

    fun clearSelection() = selectGroup(null, null, null)

    fun getClusterMarkerCollection() = clusterManager?.clusterMarkerCollection

    fun getClusterForMarker(marker: SightMarkerItem?) = clusterRenderer?.findClusterContaining(marker)

    fun visibleBounds() = visibleBounds

    fun clusterLiveData(): LiveData<SightCluster> = selectedGroup

    fun findGroupOf(sight: Sight?) = SightCluster.find(sightGroups, sight)

    fun viewState(): LiveData<MapViewState> = viewState

    /**
     * Uses the same source as updateMapMarkers, so the list matches the markers.
     */
    fun visibleSights() = if (BuildFlavor.isDemo()) unlockedSights() else visibleOnMapSights()

    fun isSatelliteMode() = satelliteModeEnabled

    fun isExpandedView() = viewState.value == MapViewState.EXPANDED

    fun isMapView() = viewState.value == MapViewState.MAP

    fun isGridView() = viewState.value == MapViewState.GRID

    /**
     * Replaces the stored marker manager, cluster manager and renderer on each call. The marker
     * manager is also handed to tour KML layers.
     */
    fun createClusterManager(
        context: Context,
        map: GoogleMap,
        onClusterItemClickListener: ClusterManager.OnClusterItemClickListener<SightMarkerItem>,
        onClusterClickListener: ClusterManager.OnClusterClickListener<SightMarkerItem>,
        onCameraIdleListener: ClusterRenderer.ClusterCameraListener
    ): ClusterManager<SightMarkerItem> {
        markerManager = MarkerManager(map)
        val clusterManager = ClusterManager<SightMarkerItem>(context, map, markerManager!!)
        // Runs the manager's camera-idle handling once, before any camera movement.
        clusterManager.onCameraIdle()

        clusterManager.setOnClusterItemClickListener(onClusterItemClickListener)
        clusterManager.setOnClusterClickListener(onClusterClickListener)
        clusterManager.setAlgorithm(NonHierarchicalDistanceBasedAlgorithm<SightMarkerItem>())

        clusterRenderer = ClusterRenderer(context, map, clusterManager, onCameraIdleListener)
        clusterManager.setRenderer(clusterRenderer!!)
        this.clusterManager = clusterManager
        return clusterManager
    }

    fun loadTourKml(context: Context, tour: Tour, map: GoogleMap) {
        // Decoding happens before the try block, so Base64 errors are not caught below.
        val decoded = Base64.decode(tour.tourKml, Base64.DEFAULT)
        val stream = ByteArrayInputStream(
            String(decoded, StandardCharsets.UTF_8).toByteArray()
        )
        // Only IO and XML parse errors are caught; on failure tourLayer keeps its previous value.
        try {
            // Uses the marker manager from createClusterManager, so KML markers and cluster
            // markers share one manager.
            val layer = KmlLayer(
                map,
                stream,
                context,
                markerManager,
                PolygonManager(map),
                PolylineManager(map),
                GroundOverlayManager(map),
                null
            )
            layer.addLayerToMap()
            tourLayer = layer
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
        }
    }

    /**
     * Removes the tour layer and all direction polylines together. tourLayer keeps its reference,
     * so a later call removes that layer again.
     */
    fun clearPolylines() {
        tourLayer?.removeLayerFromMap()
        for (i in polylines.indices) {
            polylines[i].remove()
        }
        polylines.clear()
    }

    fun onTourNotificationEnabled(context: Context, tour: Tour) {
        // Hands the tour to the geofence starter; closeTour removes the geofences again.
        geofencingController.startTour(context, tour)
    }

    fun closeTour(context: Context) {
        geofencingController.removeGeofences(context)
    }

    /**
     * Adds one polyline for each directions response, in the given color and width.
     */
    fun drawDirections(map: GoogleMap, directionsList: List<JSONObject>, color: Int, width: Float) {
        for (json in directionsList) {
            var encodedString = ""
            try {
                // Reads routes[0].overview_polyline.points, the encoded route overview.
                encodedString = json.getJSONArray("routes")
                    .getJSONObject(0)
                    .getJSONObject("overview_polyline")
                    .getString("points")
            } catch (e: JSONException) {
                // On a JSON error the string stays empty, so decoding gives no points and an empty
                // polyline is still added.
                e.printStackTrace()
            }
            // Trimming drops leading and trailing characters at or below the space character
            // before decoding.
            val list = PolyUtil.decode(encodedString.trim { it <= ' ' })
            val options = PolylineOptions()
                .addAll(list)
                .color(color)
                .width(width)
            val polyline = map.addPolyline(options)
            polylines.add(polyline)
        }
    }
}
