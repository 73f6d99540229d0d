/*
 * Runs the map screen: a Google map with clustered sight markers, a list of sight thumbnails that
 * becomes a snapping, expanded pager when a sight is selected, and a grid overlay. Each camera
 * idle compares the viewport with the area last requested. Outside it, sights are loaded for a
 * larger area behind a loading view. Inside it, the sights in view are filtered, given distances
 * and pushed to the list, grid and markers. Taps, list scrolls and results from other screens go
 * to the view model, and its observed cluster and view state then move the camera, scroll the list
 * and switch list modes. The map field stays null until onMapReady, and several methods
 * dereference it with !!, so they assume the map is ready.
 */
package com.quadatec.futurehistory.main

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

import com.quadatec.futurehistory.geofencing.common.controller.PostNotificationsPermissionException
import com.quadatec.futurehistory.main.adapters.SightsListLayoutManager
import com.quadatec.futurehistory.taunusstein.R
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.internal.OnConnectionFailedListener
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.maps.android.clustering.Cluster

import de.bjornson.custom.TypefaceTextView

import app.ui.adapter.GridSightAdapter
import app.ui.adapter.ThumbSightAdapter
import consent.ConsentDialogFragment
import app.sight.SightComparator
import app.sight.SightsManager
import app.di.DependencyFactory
import app.viewmodel.GeofencingToursViewModel
import app.ui.holder.ExpandedHolder
import app.ui.holder.SightHolder
import app.ui.holder.ThumbHolder
import app.map2.ClusterRenderer
import app.map2.MapMarkerHelper
import app.map2.MapUtils
import app.map2.RouteLoader
import app.map2.SightMarkerItem
import app.model.Sight
import app.model.SightCluster
import app.model.Tour
import app.network.isOnline
import onboarding.OnboardingHelper
import onboarding.OnboardingTarget
import tooltip.OnboardingTooltip
import app.config.BuildFlavor
import app.config.DimensionUtil
import app.config.LocationTracker
import app.logging.Logs

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

import org.json.JSONObject

import kotlin.math.max

/**
 * Receives map-ready, camera move-start, connection-failure and route callbacks, and is handed to
 * the cluster manager as its camera listener. The map's own idle listener is the cluster manager,
 * so onCameraIdle here is not registered on the map directly.
 */
class MainActivityMapView : MainActivityBase(), OnMapReadyCallback,
    GoogleMap.OnCameraMoveStartedListener, OnConnectionFailedListener,
    RouteLoader.RouteLoadListener, ClusterRenderer.ClusterCameraListener {

    // UI Views
    private lateinit var loadingView: View
    private lateinit var locationFab: FloatingActionButton
    private lateinit var sightsGridView: ConstraintLayout
    /**
     * Attached to the list only in the EXPANDED state and detached again in MAP, so flings snap
     * one item at a time only while a sight is expanded.
     */
    private lateinit var snapHelper: SnapHelper

    // State
    private var isUserScrolling = false
    /**
     * Set by onSightMarkerSelected while the camera animates to a sight, so the next onCameraIdle
     * switches to EXPANDED and scrolls the list again; scrollListToSight and the grid branch clear
     * it. isUserScrolling, above, is cleared after every scrollListToSight and set by drags and by
     * previous/next taps.
     */
    private var expandPending = false

    // Callbacks
    private var thumbCallback: ThumbHolder.ThumbCallback? = null
    /**
     * The thumbnail and expanded callbacks must exist before setupSightsList, which passes them to
     * the ThumbSightAdapter constructor; the sight callback likewise must exist before
     * setupSightsGrid.
     */
    private var expandedCallback: ExpandedHolder.ExpandedCallback? = null
    private var sightCallback: SightHolder.SightCallback? = null

    // Adapters
    private lateinit var sightsListRecyclerView: RecyclerView
    private lateinit var sightsListAdapter: ThumbSightAdapter
    private lateinit var sightsListLayoutManager: SightsListLayoutManager
    /**
     * The grid shows the same visible sights as the thumbnail list and is reloaded on every
     * content refresh.
     */
    private lateinit var sightsGridRecyclerView: RecyclerView
    private lateinit var sightsGridAdapter: GridSightAdapter

    // Buttons
    private lateinit var openSightsGridButton: TypefaceTextView
    private var closeSightsGridButton: TypefaceTextView? = null

    // Onboarding
    private var onboardingToolbarButton: AppCompatImageButton? = null
    private var sightsThumbsTooltip: OnboardingTooltip? = null
    /**
     * Holds the tooltip last shown by showOnboardingThumbs, so dismissThumbsTooltip can close it
     * later.
     */
    private var thumbsOnboardingTooltip: OnboardingTooltip? = null

    // Map
    private lateinit var viewModel: SightsMapViewModel
    /**
     * Created only in the phone flavour, so each use goes through a safe call and does nothing on
     * other flavours.
     */
    private var geofencingViewModel: GeofencingToursViewModel? = null
    /**
     * Null until onMapReady. Methods that write map!! assume the map is ready, while
     * onLocationPermissionResult, onRoutesLoaded and updateMapMarkers check for null first.
     */
    private var map: GoogleMap? = null
    private var fusedLocationClient: FusedLocationProviderClient? = null

    // Scroll position
    private var pendingScrollPosition = -1

    // Activity result launchers
    // Approximate and precise location together: the location checks require both.
    private val locationPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    /**
     * Registered as a field initialiser, so it exists before the activity starts. The result is
     * true only when every permission in the array maps to true; a permission missing from the
     * result map counts as denied.
     */
    private val locationPermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            onLocationPermissionResult(locationPermissions.all { permission -> it[permission] == true })
        }

    /**
     * Requested from observeSelectedTour when enabling tour notifications throws
     * PostNotificationsPermissionException; a grant retries the enabling for the tour selected at
     * that moment.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            onNotificationPermissionResult(it)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflate the content layout
        val viewStub = findViewById<ViewStub>(R.id.layout_view_stub)
        // The stub has to be inflated before bindToolbar, since binding looks up the list, grid,
        // button and loading views inside the inflated content.
        viewStub.layoutResource = R.layout.activity_main_content
        viewStub.inflate()

        // Create ViewModel
        viewModel = ViewModelProvider(this, DependencyFactory.createSightsViewModelFactory(app))
            .get(SightsMapViewModel::class.java)

        // Views and adapters are bound before the map is requested, because the observers started
        // in onMapReady use the lateinit list, grid, snap helper and layout manager fields.
        bindToolbar()

        // Load the map fragment
        loadMapFragment()

        // Create location client
        createLocationClient()

        // Setup sights load listener
        setupSightsLoadListener()

        // Phone-specific secondary ViewModel (geofencing)
        if (BuildFlavor.isPhone()) {
            geofencingViewModel = ViewModelProvider(this, DependencyFactory.createGeofencingToursViewModelFactory(app))
                .get(GeofencingToursViewModel::class.java)
            // Geofencing starts here and again after a location grant in
            // onLocationPermissionResult.
            geofencingViewModel?.startGeofencing()

            // Collect geofencing state changes in coroutine scope
            lifecycleScope.launch {
                // collectLatest cancels the previous collection run when a new set of unlocked
                // tour ids arrives, and the collection is tied to the activity's lifecycle scope.
                geofencingViewModel?.unlockedTourIds?.collectLatest(MapUpdateCollector(this@MainActivityMapView))
            }
        }

        // Open the initial screen right away when the location permission is already granted
        if (LocationTracker.hasLocationPermission(this)) {
            // Without permission the initial screen waits for a granted result, where
            // onLocationPermissionResult opens it.
            super.openInitialScreen()
        }
    }

    /**
     * Stores and configures the map, then wires markers and observers. Satellite mode fixes the
     * type to hybrid; otherwise onCameraIdle later switches between normal and hybrid by zoom.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        map?.apply {
            uiSettings.isMyLocationButtonEnabled = false
            uiSettings.isTiltGesturesEnabled = false
            isIndoorEnabled = false
            mapType = if (viewModel.isSatelliteMode()) GoogleMap.MAP_TYPE_HYBRID else GoogleMap.MAP_TYPE_NORMAL
        }

        // Enable my location layer
        enableMyLocationLayer()

        // Set up cluster manager for markers
        val clusterManager = viewModel.createClusterManager(
            this,
            map!!,
            { marker -> onMarkerClick(marker) },
            { cluster -> onClusterClick(cluster) },
            this
        )

        // The cluster manager receives the idle events; this activity only receives the move-start
        // events.
        map?.setOnCameraIdleListener(clusterManager)
        map?.setOnCameraMoveStartedListener(this)

        // Observe sight group changes
        observeSightGroup()

        // Observe view state changes
        observeViewState()

        // Observe tour changes
        observeSelectedTour()

        // Handle initial map position
        if (selectedTour == null) {
            // The initial camera is set only without a selected tour, since the tour observer fits
            // the tour itself. Saved bounds are restored at the size the map has in the current
            // view state, with zero padding. Without saved bounds only debug builds fit all
            // sights, and other builds leave the camera where the map starts.
            if (preferences.getUserBounds() != null) {
                // Restore last known position
                val mapSize = MapUtils.getMapSize(this, viewModel.viewState().value)
                map!!.moveCamera(
                    CameraUpdateFactory.newLatLngBounds(preferences.getUserBounds()!!, mapSize.x, mapSize.y, 0)
                )
            } else if (BuildFlavor.isDebug()) {
                // Debug mode: fit to all sights
                val allSights = sightsManager.allSights
                fitBoundsOfSights(allSights)
            }
        }
    }

    // --- Location ---

    private fun checkLocationPermission() {
        // Requests the permissions only when they are missing; a grant or refusal then arrives in
        // onLocationPermissionResult.
        if (!LocationTracker.hasLocationPermission(this)) {
            locationPermissionLauncher.launch(locationPermissions)
        }
    }

    private fun onLocationButtonClicked() {
        onboardingToolbarButton?.performClick()

        // With GPS off nothing is fetched, and the GPS dialog is shown instead unless it is
        // already visible.
        if (LocationTracker.isGpsEnabled(this)) {
            fetchLastLocation()
        } else {
            if (!gpsDialog.isShowing) {
                gpsDialog.show()
            }
        }
    }

    /**
     * A refusal does nothing. A grant enables the location layer and starts updates and geofencing
     * only once the map exists, yet opens the initial screen even before the map is ready.
     */
    private fun onLocationPermissionResult(isGranted: Boolean) {
        Logs.Forest.logDebug("[MainActivityMapView]: requestFineLocationPermissionLauncher, isGranted: $isGranted")
        if (isGranted) {
            if (map != null) {
                enableMyLocationLayer()
                startLocationUpdates()
                geofencingViewModel?.startGeofencing()

                // Only the Google flavour centres the camera on the last location for onboarding.
                if (BuildFlavor.isGoogle()) {
                    fetchLastLocationForOnboarding()
                }
            }
            super.openInitialScreen()
        }
    }

    private fun onNotificationPermissionResult(isGranted: Boolean) {
        Logs.Forest.logDebug("[MainActivityMapView]: requestPostNotificationsPermissionLauncher, isGranted: $isGranted")
        if (isGranted) {
            // The tour is read at result time, so if the tour was cleared meanwhile nothing is
            // enabled.
            val selectedTour = mainViewModel.selectedTour.value
            if (selectedTour != null) {
                viewModel.onTourNotificationEnabled(this, selectedTour)
            }
        }
    }

    // Built once, so isShowing tells whether it is on screen
    private val gpsDialog: AlertDialog by lazy { LocationTracker.createGpsDialog(this, 302) }

    /**
     * Reads the cached last location; a null result, as when no location has been recorded yet, is
     * ignored. A known location goes to the tracker, and the camera moves there at currentMapZoom,
     * which is 12 before any bounds were saved.
     */
    private fun fetchLastLocation() {
        if (LocationTracker.hasLocationPermission(this)) {
            fusedLocationClient?.lastLocation?.addOnSuccessListener(this) { location: Location? ->
                if (location != null) {
                    sightsManager.locationTracker.onNewLocation(location)
                    moveToLocation(location, currentMapZoom())
                }
            }
        } else {
            locationPermissionLauncher.launch(locationPermissions)
        }
    }

    private fun fetchLastLocationForOnboarding() {
        if (LocationTracker.hasLocationPermission(this)) {
            fusedLocationClient?.lastLocation?.addOnSuccessListener(this) { location: Location? ->
                if (selectedTour != null) {
                    return@addOnSuccessListener
                }
                if (location != null) {
                    moveToLocation(location, currentMapZoom())
                } else {
                    // Fallback position when no last location is known
                    val defaultPosition = LatLng(47.993741, 7.848737)
                    map?.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultPosition, currentMapZoom()))
                }
            }
        } else {
            locationPermissionLauncher.launch(locationPermissions)
        }
    }

    private fun animateCamera(cameraUpdate: CameraUpdate) {
        // Every animated move in this class lasts 400 ms and has no completion callback; instant
        // moves call moveCamera directly.
        map?.animateCamera(cameraUpdate, 400, null)
    }

    // --- Location updates ---

    private fun startLocationUpdates() {
        // The tracker is created lazily here, so updateAfterLocation and onStop guard against a
        // null tracker.
        if (sightsManager.locationTracker == null) {
            sightsManager.locationTracker = LocationTracker()
        }

        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The callback marks that a location exists and refreshes distances and sorting. The
        // cached last location is then also fed to the tracker. This runs on every onResume, and
        // onStop stops the updates.
        sightsManager.locationTracker.start(
            locationManager,
            {
                sightsManager.locationTracker.hasLocation = true
                updateAfterLocation(true)
            },
            this,
            60000L,
            10f
        )

        if (LocationTracker.hasLocationPermission(this)) {
            fusedLocationClient?.lastLocation?.addOnSuccessListener(this) { location: Location? ->
                if (location != null) {
                    sightsManager.locationTracker.onNewLocation(location)
                }
            }
        }
    }

    /**
     * Does nothing until the tracker reports a location. Distances are recomputed for the filtered
     * sights before the list refresh, and sorting runs only for distance order. The flag goes on
     * to sortSights: false from camera idle, true from location updates.
     */
    private fun updateAfterLocation(refreshContent: Boolean) {
        if (sightsManager.locationTracker != null && sightsManager.locationTracker.isLocated()) {
            sightsManager.locationTracker.updateDistances(sightsManager.filteredSights)
            refreshOnMapChange()

            if (mainViewModel.orderBy.value == SightComparator.SortOrder.DISTANCE) {
                sightsManager.sortSights(refreshContent)
            }
        }
    }

    private fun createLocationClient() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
    }

    // --- Map Interface Implementations ---

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        val errorMessage = connectionResult.errorMessage
        // A null error message falls back to a fixed text, so the log line always carries a
        // message.
        val message = errorMessage ?: "GoogleApiClient connection error."
        Logs.Forest.logError("onConnectionFailed(%s)", message)
    }

    override fun onCameraMoveStarted(reason: Int) {
        // Only user gestures mark the camera as moving, not animations started in code.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            viewModel.setMoving(true)
        }
    }

    /**
     * Runs after each camera stop. It clears the moving flag, adjusts the map type, stores the
     * bounds, chooses between loading a new area and refreshing within the loaded one, and
     * completes a pending expand.
     */
    override fun onCameraIdle() {
        viewModel.setMoving(false)

        // Switch the map type by zoom level unless satellite mode is set
        if (!viewModel.isSatelliteMode()) {
            updateMapTypeForZoom()
        }

        val latLngBounds = map!!.projection.visibleRegion.latLngBounds
        val zoom = map!!.cameraPosition.zoom

        // Save last known bounds
        if (zoom > map!!.minZoomLevel) {
            preferences.saveUserBounds(latLngBounds)
        }

        // Until some bounds have been saved, the camera neither loads nor refreshes sights.
        if (preferences.getUserBounds() != null) {
            // Check whether the visible area left the loaded bounds
            val shouldUpdateBounds = if (viewModel.visibleBounds() != null) {
                !MapMarkerHelper.encloses(viewModel.visibleBounds()!!, latLngBounds)
            } else {
                true
            }

            if (shouldUpdateBounds) {
                updateBoundsFromMap(latLngBounds)
            } else {
                // Load sights if needed
                val listOutdated = viewModel.isMapView() && !viewModel.sightsListUpdated

                // The filter is applied before distances are updated and before the list, grid and
                // markers read the sights.
                if (sightsManager.updateSightsInView(latLngBounds) || listOutdated) {
                    sightsManager.applyCurrentFilter()
                    updateAfterLocation(false)
                    refreshContentInternal()
                    updateMapMarkers()
                }
            }
        }

        // Handle expanded position
        if (expandPending) {
            if (viewModel.selectedSight != null) {
                viewModel.setViewState(SightsMapViewModel.MapViewState.EXPANDED)
                scrollListToSight(viewModel.selectedSight!!)
            }
        }
    }

    // --- Marker interactions ---

    private fun onMarkerClick(marker: SightMarkerItem): Boolean {
        // An outdated list is filled from the map first, so the adapter already holds the visible
        // sights when the view model handles the tap. The returned Boolean goes back to the
        // cluster manager.
        if (!viewModel.sightsListUpdated) {
            updateSightsListFromMap()
        }
        return viewModel.onMarkerClick(marker)
    }

    private fun onClusterClick(cluster: Cluster<SightMarkerItem>): Boolean {
        // Zooms to fit all items of the cluster at the expanded map size, and returns true to
        // consume the click.
        fitBoundsOfItems(cluster.items)
        return true
    }

    /**
     * Loads the visible sights into the thumbnail list, marks it current and tries the one-time
     * onboarding tooltip.
     */
    private fun updateSightsListFromMap() {
        sightsListAdapter.loadItems(viewModel.visibleSights())
        viewModel.sightsListUpdated = true
        showSightThumbsOnboarding()
    }

    // --- Camera bounds ---

    private fun fitBoundsOfItems(items: Collection<SightMarkerItem>) {
        val bounds = MapUtils.getBounds(items)
        fitBounds(bounds)
    }

    private fun fitBoundsOfSights(sights: List<Sight>) {
        // An empty list returns early, so no bounds are built from no points.
        if (sights.isEmpty()) return

        val bounds = MapUtils.getBoundsToShowAllMarkers(sights)
        fitBounds(bounds)
    }

    /**
     * Leaves the expanded or grid state for MAP and jumps back to the saved bounds. The size is
     * read after the state change, so it is the map size for MAP. Saved bounds must exist, since
     * lastBounds is dereferenced with !!.
     */
    private fun resetToMapView() {
        if (viewModel.viewState().value == SightsMapViewModel.MapViewState.MAP) {
            return
        }
        removeHighlightPolygon()
        viewModel.setViewState(SightsMapViewModel.MapViewState.MAP)
        val mapSize = MapUtils.getMapSize(this, viewModel.viewState().value)
        val lastBounds = preferences.getUserBounds()
        map?.moveCamera(
            CameraUpdateFactory.newLatLngBounds(lastBounds!!, mapSize.x, mapSize.y, 0)
        )
    }

    private fun fitBounds(bounds: LatLngBounds) {
        // Always sized for the EXPANDED state, whatever the current state. The padding dimension
        // keeps markers at the edge inside the view.
        val padding = resources.getDimensionPixelSize(R.dimen.map_padding_to_markers)
        val mapSize = MapUtils.getMapSize(this, SightsMapViewModel.MapViewState.EXPANDED)
        val boundsUpdate = CameraUpdateFactory.newLatLngBounds(
            bounds, mapSize.x, mapSize.y, padding
        )
        animateCamera(boundsUpdate)
    }

    private fun fitTourSights(tour: Tour?) {
        // A null tour, or one without sights, leaves the camera unchanged.
        if (tour != null && tour.sights.size >= 1) {
            val bounds = MapUtils.getBoundsToShowAllMarkers(tour.sights)
            fitBounds(bounds)
        }
    }

    /**
     * Returns 12 while no bounds have been saved and the current zoom after that, so a first
     * location jump uses a fixed zoom. Needs the map.
     */
    private fun currentMapZoom(): Float {
        val zoom = map!!.cameraPosition.zoom
        return if (preferences.getUserBounds() == null) 12.0f else zoom
    }

    // --- Map type ---

    private fun updateMapTypeForZoom() {
        // Zoom 18 or more while online turns a normal map hybrid and draws the highlight. Anything
        // else turns a hybrid map normal and removes it. For example, zoom 17.5 online and zoom 19
        // offline both give the normal map.
        if (map!!.cameraPosition.zoom >= 18f && applicationContext.isOnline()) {
            if (GoogleMap.MAP_TYPE_NORMAL == map!!.mapType) {
                map!!.mapType = GoogleMap.MAP_TYPE_HYBRID
                updateHighlightPolygon()
            }
        } else {
            if (GoogleMap.MAP_TYPE_HYBRID == map!!.mapType) {
                map!!.mapType = GoogleMap.MAP_TYPE_NORMAL
                removeHighlightPolygon()
            }
        }
    }

    private fun updateHighlightPolygon() {
        // The old polygon is removed first, so at most one highlight exists. A new one needs a
        // cluster with a position, a selected sight and a radius of at least 1.0; a radius of 0.5
        // draws none.
        removeHighlightPolygon()
        val group = viewModel.clusterLiveData().value
        val sight = viewModel.selectedSight
        if (group != null && sight != null && sight.radius >= 1.0) {
            val polygonOptions = MapUtils.createSightPolygonOptions(this, group.position!!, sight)
            val polygon = map!!.addPolygon(polygonOptions)
            viewModel.setHighlightPolygon(polygon)
        }
    }

    private fun removeHighlightPolygon() {
        viewModel.removeHighlightPolygon()
    }

    /**
     * The lint check is suppressed because the method checks the permission before it enables the
     * layer.
     */
    @SuppressLint("MissingPermission")
    private fun enableMyLocationLayer() {
        if (LocationTracker.hasLocationPermission(this)) {
            map?.isMyLocationEnabled = true
        }
    }

    // --- Sight marker selection ---

    private fun onSightMarkerSelected(sight: Sight?) {
        // The tooltip is dismissed without resetting its preference, so it does not come back. The
        // sight must be non-null, since its marker is looked up by id.
        dismissThumbsTooltip(false)

        val markerItem = sightsManager.markers.get(sight!!.getSightId())

        if (map!!.mapType == GoogleMap.MAP_TYPE_HYBRID) {
            updateHighlightPolygon()
        }

        scrollListToSight(sight)

        // In grid view only the list position changes. Otherwise the camera fits the selected tour
        // or focuses the marker, and expandPending makes the idle after that animation scroll the
        // list again once the camera has stopped.
        if (viewModel.isGridView()) {
            expandPending = false
        } else {
            if (selectedTour != null) {
                fitTourSights(selectedTour)
            } else {
                focusMarker(markerItem)
            }

            isUserScrolling = false
            expandPending = true

            viewModel.setViewState(SightsMapViewModel.MapViewState.EXPANDED)
        }
    }

    private fun updateSelectedSight(sight: Sight?) {
        // The comparison is by identity, so a sight returned from another screen is selected again
        // even when it equals the current one.
        if (sight !== viewModel.selectedSight) {
            selectSightInViewModel(sight)
        }
    }

    /**
     * Chooses between zooming to the marker and fitting its cluster. In a cluster, more than one
     * marker in the collection zooms to the marker at 17, while a single marker fits the cluster's
     * items. Outside a cluster, an empty collection only pans at the current zoom, and otherwise
     * it zooms to 17.
     */
    private fun focusMarker(targetMarker: SightMarkerItem) {
        val markerCollection = viewModel.getClusterMarkerCollection()
        val pinnedCluster = viewModel.getClusterForMarker(targetMarker)
        if (pinnedCluster != null) {
            if (markerCollection!!.markers.size > 1) {
                moveToMarker(targetMarker)
            } else {
                fitBoundsOfItems(pinnedCluster.items)
            }
        } else {
            if (markerCollection!!.markers.isEmpty()) {
                animateCamera(CameraUpdateFactory.newLatLng(targetMarker.getPosition()))
            } else {
                moveToMarker(targetMarker)
            }
        }
    }

    private fun moveToMarker(targetMarker: SightMarkerItem) {
        // Zoom 17 is one level below the 18 at which updateMapTypeForZoom switches to hybrid, so
        // focusing a marker keeps a normal map normal.
        val cameraUpdate = CameraUpdateFactory.newLatLngZoom(targetMarker.getPosition(), 17f)
        animateCamera(cameraUpdate)
    }

    // --- List interactions ---

    private fun scrollListToSight(sight: Sight) {
        // findPosition gives the adapter index of the sight; the other callers treat -1 as not
        // found.
        val position = sightsListAdapter.findPosition(sight.getSightId())

        val factor = DimensionUtil.getDimensionFactor(
            this,
            R.dimen.sight_thumb_expanded_display_height_factor
        )

        // A factor of exactly 1.0 means no partial offset is needed. Scrolls started by the user
        // are smooth, and others jump.
        if (factor == 1.0f) {
            if (isUserScrolling) {
                sightsListRecyclerView.smoothScrollToPosition(position)
            } else {
                sightsListRecyclerView.scrollToPosition(position)
            }
        } else {
            // For example, with 10 items positions 0 and 9 jump without an offset, while positions
            // 1 to 8 get the offset.
            val atStart = position == 0
            val atEnd = position == sightsListAdapter.itemCount - 1
            if (!atStart && !atEnd) {
                // Centres the expanded item. For example, a height of 800 px and a factor of 0.6
                // give an offset of 240 px. The first and last items skip the offset and jump.
                val offset = (sightsListRecyclerView.height * factor * 0.5f).toInt()
                (sightsListRecyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, offset)
            } else {
                sightsListRecyclerView.scrollToPosition(position)
            }
            // The expanded position is set only on this branch; with a factor of 1.0 the adapter's
            // expanded position is left as it is.
            sightsListAdapter.setExpandedPosition(position)
        }

        // Both flags are reset, so the next programmatic scroll jumps and a pending expand does
        // not repeat.
        isUserScrolling = false
        expandPending = false
    }

    private fun selectSightOnMap(sight: Sight) {
        // In map view the sight's own group is looked up; otherwise the current cluster is reused.
        // Without a group a one-sight cluster is built, and the list position and the map-view
        // flag go along to openSight.
        val group: SightCluster?
        if (viewModel.isMapView()) {
            group = viewModel.findGroupOf(sight)
        } else {
            group = viewModel.clusterLiveData().value
        }

        val position = sightsListAdapter.findPosition(sight.getSightId())
        openSight(sight, group ?: SightCluster().also { it.sight = sight }, position, viewModel.isMapView())
    }

    private fun selectSightInViewModel(sight: Sight?) {
        viewModel.onSightSelected(sight)
    }

    /**
     * Shows the thumbnail tooltip at most once per stored preference, and not while it is already
     * showing. In map view with a non-empty list, a first item not yet laid out defers the attempt
     * to the next global layout, whose listener removes itself after one try.
     */
    private fun showSightThumbsOnboarding() {
        if (preferences.getBoolean("preferencesHasShownOnBoardingSightThumbs", false)) {
            return
        }

        if (sightsThumbsTooltip != null && sightsThumbsTooltip!!.isShowing()) {
            return
        }

        if (sightsListAdapter.itemCount != 0) {
            if (viewModel.isMapView() && !showOnboardingThumbs()) {
                sightsListRecyclerView.viewTreeObserver.addOnGlobalLayoutListener(
                    object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            showOnboardingThumbs()
                            sightsListRecyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                    }
                )
            }
        }
    }

    private fun showOnboardingThumbs(): Boolean {
        val viewHolder = sightsListRecyclerView.findViewHolderForAdapterPosition(0)

        // Needs the holder of the first item. The preference is set before the tooltip shows, so a
        // later call does not show it twice. The text differs when a tour is selected.
        if (viewHolder != null) {
            preferences.putBoolean("preferencesHasShownOnBoardingSightThumbs", true)
            val text = getString(
                if (selectedTour != null) {
                    R.string.onboarding_map_view_sight_thumbnails
                } else {
                    R.string.onboarding_thumbs
                }
            )
            val tooltip = OnboardingHelper.show(
                this,
                OnboardingTarget(viewHolder.itemView, text, Gravity.START),
                null
            )
            thumbsOnboardingTooltip = tooltip
            tooltip?.show()
            return true
        }
        return false
    }

    /**
     * Only a showing tooltip is dismissed. With resetPreference the flag is cleared so it can show
     * again; showGridView passes true, onSightMarkerSelected passes false.
     */
    private fun dismissThumbsTooltip(resetPreference: Boolean) {
        if (thumbsOnboardingTooltip?.isShowing() == true) {
            thumbsOnboardingTooltip?.dismiss()
            if (resetPreference) {
                preferences.putBoolean("preferencesHasShownOnBoardingSightThumbs", false)
            }
        }
    }

    // --- Grid interactions ---

    private fun updateGridAdapter() {
        sightsGridAdapter.loadItems(viewModel.visibleSights())
    }

    private fun showGridView() {
        // Dismissing with reset lets the tooltip return after the grid closes. The list and grid
        // button are hidden at once while the grid animates in.
        dismissThumbsTooltip(true)

        sightsGridView.visibility = View.VISIBLE
        sightsGridView.startAnimation(
            AnimationUtils.loadAnimation(this, R.anim.open_grid_view)
        )

        sightsListRecyclerView.visibility = View.INVISIBLE
        openSightsGridButton.visibility = View.INVISIBLE
    }

    private fun closeGridView() {
        val animation = AnimationUtils.loadAnimation(this, R.anim.close_grid_view)
        // The list becomes visible and the grid GONE only when the close animation ends, and then
        // the onboarding tooltip is tried again.
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                sightsListRecyclerView.visibility = View.VISIBLE
                sightsGridView.visibility = View.GONE
                showSightThumbsOnboarding()
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationStart(animation: Animation) {
            }
        })
        sightsGridView.startAnimation(animation)
    }

    // --- Sights map ---

    private fun loadMapFragment() {
        // The layout must contain the map fragment; getMapAsync later calls onMapReady on this
        // activity.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment!!.getMapAsync(this)
    }

    private fun moveToLocation(location: Location, zoomLevel: Float) {
        val latLng = LatLng(location.latitude, location.longitude)
        val cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel)
        animateCamera(cameraUpdate)
    }

    private fun bindToolbar() {
        val toolbarContent = findViewById<View>(R.id.toolbar_explore_layout)
        toolbarContent.visibility = View.GONE

        val titleView = findViewById<View>(R.id.toolbar_title)
        titleView.visibility = View.VISIBLE

        bindListViews()
        bindGridViews()
    }

    private fun bindListViews() {
        sightsListRecyclerView = findViewById(R.id.sight_list_recycler_view)

        openSightsGridButton = findViewById(R.id.sight_open_grid_textview_button)
        openSightsGridButton.setOnClickListener { onOpenGridClicked(it) }

        closeSightsGridButton = findViewById(R.id.sight_close_grid_textview_button)
        closeSightsGridButton!!.setOnClickListener { onCloseGridClicked(it) }

        loadingView = findViewById(R.id.main_map_loading)

        locationFab = findViewById(R.id.location_fab)
        locationFab.setOnClickListener { onLocationFabClicked(it) }

        // Callbacks are built before the list, since the adapter takes them in its constructor.
        setupCallbacks()
        setupSightsList()
    }

    private fun onOpenGridClicked(view: View) {
        viewModel.setViewState(SightsMapViewModel.MapViewState.GRID)
    }

    private fun onCloseGridClicked(view: View) {
        viewModel.setViewState(SightsMapViewModel.MapViewState.MAP)
    }

    private fun onLocationFabClicked(view: View) {
        onLocationButtonClicked()
    }

    private fun setupCallbacks() {
        thumbCallback = ThumbHolder.ThumbCallback { sight ->
            selectSightInViewModel(sight)
        }

        // Previous and next step by adapter position from the selected sight, which must be
        // non-null; a null item leaves the selection unchanged. Setting isUserScrolling makes the
        // resulting list scroll smooth instead of a jump.
        expandedCallback = object : ExpandedHolder.ExpandedCallback {
            override fun onPreviousClicked() {
                val currentPos = sightsListAdapter.findPosition(viewModel.selectedSight!!.getSightId())
                if (currentPos == -1) return

                val previousItem = sightsListAdapter.getItem(currentPos - 1)
                if (previousItem != null) {
                    isUserScrolling = true
                    selectSightInViewModel(previousItem)
                }
            }

            override fun onNavigateClicked(sight: Sight) {
                onNavigateToSight(sight)
            }

            override fun onSightClicked(sight: Sight) {
                selectSightOnMap(sight)
            }

            override fun onNextClicked() {
                val currentPos = sightsListAdapter.findPosition(viewModel.selectedSight!!.getSightId())
                if (currentPos == -1) return

                val nextItem = sightsListAdapter.getItem(currentPos + 1)
                if (nextItem != null) {
                    isUserScrolling = true
                    selectSightInViewModel(nextItem)
                }
            }

            override fun onCloseClicked() {
                clearSelectionState()
            }
        }
    }

    private fun setupSightsList() {
        // Snaps one item per fling and remembers the target for the idle scroll state
        snapHelper = object : LinearSnapHelper() {
            override fun findTargetSnapPosition(
                layoutManager: RecyclerView.LayoutManager,
                velocityX: Int,
                velocityY: Int
            ): Int {
                // Attached only in the EXPANDED state, and the selection must be non-null here. An
                // unknown selection returns -1, which RecyclerView treats as no position, so
                // nothing snaps.
                var position = sightsListAdapter.findPosition(viewModel.selectedSight!!.getSightId())
                var targetPosition = -1
                if (position == -1) {
                    return position
                }
                if (layoutManager.canScrollVertically()) {
                    if (velocityY < 0) {
                        position--
                    } else {
                        position++
                    }
                    targetPosition = position
                }
                // The result is min(itemCount - 1, max(targetPosition, 0)). With selection 3 and
                // velocityY < 0 it is 2. With velocityY >= 0 it is 4, unless itemCount - 1 is
                // smaller. When the list cannot scroll vertically, targetPosition stays -1 and the
                // result is 0. velocityX is ignored, and zero velocity counts as forward.
                val snapPosition = (layoutManager.itemCount - 1).coerceAtMost(max(targetPosition, 0))
                // Remembered so that the scroll listener selects this item when the fling settles.
                pendingScrollPosition = snapPosition
                return snapPosition
            }
        }

        sightsListAdapter = ThumbSightAdapter(thumbCallback, expandedCallback)

        val scrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Only handle scroll changes in expanded view
                if (1 != sightsListAdapter.getItemViewType(0)) return

                // When scrolling stops, a snap target wins over the first visible item, and the
                // target goes back to -1 once used. Without one, only a user-driven scroll selects
                // the first visible item.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (pendingScrollPosition != -1) {
                        selectSightInViewModel(sightsListAdapter.getItem(pendingScrollPosition))
                        pendingScrollPosition = -1
                    } else if (isUserScrolling) {
                        val layoutManager = sightsListRecyclerView.layoutManager as LinearLayoutManager?
                        val firstVisible = layoutManager!!.findFirstVisibleItemPosition()
                        selectSightInViewModel(sightsListAdapter.getItem(firstVisible))
                    }
                } else if (RecyclerView.SCROLL_STATE_DRAGGING == newState) {
                    // Marks the scroll as user-driven, so the following IDLE selects the first
                    // visible item and scrollListToSight scrolls smoothly instead of jumping.
                    isUserScrolling = true
                }
            }
        }

        // onViewStateChanged toggles setScrollEnabled on this layout manager.
        sightsListLayoutManager = SightsListLayoutManager(this)

        sightsListRecyclerView.addOnScrollListener(scrollListener)
        sightsListRecyclerView.layoutManager = sightsListLayoutManager
        sightsListRecyclerView.setHasFixedSize(false)
        sightsListRecyclerView.adapter = sightsListAdapter
    }

    private fun setupSightClickListener() {
        sightCallback = SightHolder.SightCallback { sight ->
            selectSightOnMap(sight)
        }
    }

    private fun setupSightsGrid() {
        // Needs sightCallback, so setupSightClickListener runs first in bindGridViews.
        sightsGridAdapter = GridSightAdapter(sightCallback)

        sightsGridRecyclerView.layoutManager = GridLayoutManager(
            applicationContext,
            resources.getInteger(R.integer.sight_grid_span_count),
            RecyclerView.VERTICAL,
            false
        )
        sightsGridRecyclerView.adapter = sightsGridAdapter
    }

    private fun bindGridViews() {
        sightsGridView = findViewById(R.id.sight_grid_layout)
        sightsGridRecyclerView = findViewById(R.id.sight_grid_recycler_view)

        setupSightClickListener()
        setupSightsGrid()
    }

    /**
     * Opens the sight with navigation started, under request code 203; the sight handed back in
     * onActivityResult becomes the selection. Without a current cluster a one-sight cluster is
     * built.
     */
    private fun onNavigateToSight(sight: Sight) {
        val group = viewModel.clusterLiveData().value
        val sightIndex = sightsListAdapter.findPosition(sight.getSightId())
        val navIntent = createSightIntent(sight, group ?: SightCluster().also { it.sight = sight }, sightIndex)
        navIntent.putExtra("startNavigation", true)
        navIntent.putExtra("backPressLeadsToMainActivity", true)

        startActivityForResult(navIntent, 203)
        overridePendingTransition(R.animator.activity_slide_in_from_right, R.animator.activity_stay)
    }

    // --- ViewModel ---

    private fun observeViewState() {
        viewModel.viewState().observe(this) { viewState ->
            onViewStateChanged(viewState)
        }
    }

    /**
     * MAP detaches the snap helper, shows thumbnails as type 0 and the location button, closes a
     * visible grid and shows the grid button only outside the phone flavour. EXPANDED attaches the
     * snap helper for the expanded type 1 and hides the button. GRID enables scrolling and
     * animates the grid in.
     */
    private fun onViewStateChanged(viewState: SightsMapViewModel.MapViewState) {
        when (viewState) {
            SightsMapViewModel.MapViewState.MAP -> {
                sightsListLayoutManager.setScrollEnabled(true)

                if (sightsGridView.visibility == View.VISIBLE) {
                    closeGridView()
                }

                openSightsGridButton.visibility = if (!BuildFlavor.isPhone()) View.VISIBLE else View.GONE

                snapHelper.attachToRecyclerView(null)
                sightsListAdapter.setViewType(0)
                locationFab.show()
            }
            SightsMapViewModel.MapViewState.EXPANDED -> {
                // Only tablets may scroll the expanded list by hand; elsewhere the previous and
                // next callbacks move the selection.
                sightsListLayoutManager.setScrollEnabled(BuildFlavor.isTablet())

                openSightsGridButton.visibility = View.GONE
                snapHelper.attachToRecyclerView(sightsListRecyclerView)
                sightsListAdapter.setViewType(1)
                locationFab.hide()
            }
            SightsMapViewModel.MapViewState.GRID -> {
                sightsListLayoutManager.setScrollEnabled(true)
                showGridView()
            }
            else -> {}
        }
    }

    private fun observeSightGroup() {
        viewModel.clusterLiveData().observe(this) { group ->
            onClusterChanged(group)
        }
    }

    /**
     * A null cluster with a selection still selects the sight, and one with neither returns to
     * MAP. A non-null cluster always goes to onSightMarkerSelected with the current selection.
     */
    private fun onClusterChanged(group: SightCluster?) {
        val selectedSight = viewModel.selectedSight

        if (group == null) {
            if (selectedSight != null) {
                onSightMarkerSelected(selectedSight)
            } else {
                resetToMapView()
            }
        } else {
            onSightMarkerSelected(selectedSight)
        }
    }

    /**
     * Each tour change first clears the selection and route lines. Without a tour the filter is
     * reapplied, sorting returns to distance and the tour is closed. With one the camera fits it,
     * its route loads and notifications are enabled. Content and markers refresh either way.
     */
    fun observeSelectedTour() {
        mainViewModel.selectedTour.observe(this) { tour: Tour? ->
            clearSelectionState()
            viewModel.clearPolylines()
            sightsManager.setSelectedTour(tour)
            if (tour == null) {
                sightsManager.applyCurrentFilter()
                mainViewModel.setOrderBy(SightComparator.SortOrder.DISTANCE)
                viewModel.closeTour(this)
            } else {
                fitTourSights(tour)
                loadTourRoute(tour)
                try {
                    viewModel.onTourNotificationEnabled(this, tour)
                } catch (e: PostNotificationsPermissionException) {
                    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older
                    // devices skip the request.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }
            }
            updateToolbar()
            // Items are selectable only while a tour is selected.
            sightsGridAdapter.setSelectable(tour != null)
            sightsListAdapter.setSelectable(tour != null)
            refreshContentInternal()
            updateMapMarkers()
        }
    }

    private fun loadTourRoute(tour: Tour) {
        // A route needs at least two sights. A stored route is drawn from KML; otherwise
        // directions are requested.
        if (tour.sights.size < 2) {
            return
        }
        if (tour.route() != null) {
            viewModel.loadTourKml(this, tour, map!!)
        } else {
            // Loads the directions and reports them to onRoutesLoaded
            RouteLoader(this, this, sightsManager, tour)
        }
    }

    // --- Loading / Data ---

    fun setupSightsLoadListener() {
        // onLoaded hides the loading view shown by showLoadingAndLoad and refreshes the markers as
        // well; onChanged refreshes only the list and grid.
        sightsListener = object : SightsManager.SightsListener {
            override fun onLoaded() {
                loadingView.visibility = View.GONE
                refreshContentInternal()
                updateMapMarkers()
            }

            override fun onChanged() {
                refreshContentInternal()
            }
        }
        sightsManager.setListener(sightsListener)
    }

    private fun updateBoundsFromMap(bounds: LatLngBounds) {
        // The expanded area becomes the loaded area that the next onCameraIdle compares against,
        // so small pans inside it do not reload.
        val extendedBounds = MapMarkerHelper.expandBounds(bounds)
        viewModel.setVisibleBounds(extendedBounds)
        showLoadingAndLoad(bounds, extendedBounds)
    }

    private fun showLoadingAndLoad(bounds: LatLngBounds, extendedBounds: LatLngBounds) {
        loadingView.visibility = View.VISIBLE
        // The loading view stays visible until the listener's onLoaded.
        sightsManager.loadSightsInBounds(bounds, extendedBounds)
    }

    // --- Map Callbacks ---

    override fun onRoutesLoaded(directionsList: List<JSONObject>) {
        // Directions that arrive while there is no map are ignored.
        if (map == null) return

        val routeWidth = resources.getDimensionPixelSize(R.dimen.map_directions_stroke_width).toFloat()
        val routeColor = ContextCompat.getColor(this, R.color.colorAccent)

        viewModel.drawDirections(map!!, directionsList, routeColor, routeWidth)
    }

    override fun refreshContent() {
        try {
            // Without a filter there is no icon: the NullPointerException of iconRes!! removes
            // the end drawable instead.
            toolbarButtonFilter.drawableEnd =
                AppCompatResources.getDrawable(this, sightsManager.filter.iconRes!!)
        } catch (e: NullPointerException) {
            toolbarButtonFilter.drawableEnd = null
        }

        // Content and markers rebuild only after a filter change, and the flag is cleared
        // afterwards so repeated calls do not rebuild again.
        if (sightsManager.filterSet) {
            refreshContentInternal()
            updateMapMarkers()
            sightsManager.filterSet = false
        }
    }

    private fun refreshOnMapChange() {
        // While the camera moves, the list is only marked outdated; onCameraIdle and onMarkerClick
        // fill it later.
        if (viewModel.isCameraMoving) {
            viewModel.sightsListUpdated = false
        } else {
            updateSightsListFromMap()
        }
    }

    private fun refreshContentInternal() {
        // Each content refresh updates the list, possibly deferred, and always reloads the grid.
        refreshOnMapChange()
        updateGridAdapter()
    }

    // Called by MapUpdateCollector when the unlocked tours change.
    fun onMapMarkersRequested() = updateMapMarkers()

    fun onViewModelUpdated() = refreshContentInternal()

    override fun isMapBusy() = viewModel.isCameraMoving

    override fun onLanguageSelected(language: String?) {
        // A language matching the stored one, ignoring case, is ignored. Any other language clears
        // the selection and recreates the activity.
        if (preferences.getLanguage().equals(language, ignoreCase = true)) {
            return
        }
        // The selection is cleared and the list marked outdated before recreate, so the rebuilt
        // activity refills the list from the retained view model.
        app.changeLanguage(language)
        clearSelectionState()
        viewModel.sightsListUpdated = false
        recreate()
    }

    private fun clearSelectionState() {
        viewModel.clearSelection()
    }

    override fun openDefaultScreen() {
        showSightThumbsOnboarding()
    }

    private fun updateMapMarkers() {
        // Nothing happens before the map is ready; the update runs in the activity's lifecycle
        // scope.
        if (map != null) {
            lifecycleScope.launch {
                viewModel.updateMapMarkers(this@MainActivityMapView)
            }
        }
    }

    override fun onBackPressed() {
        // Back first closes the grid, then collapses the expanded list by clearing the selection,
        // and only from MAP uses the default handling.
        if (viewModel.viewState().value == SightsMapViewModel.MapViewState.GRID) {
            viewModel.setViewState(SightsMapViewModel.MapViewState.MAP)
        } else if (viewModel.viewState().value == SightsMapViewModel.MapViewState.EXPANDED) {
            clearSelectionState()
        } else {
            super.onBackPressed()
        }
    }

    override fun shouldShowBack(): Boolean {
        // The back arrow is shown only while a tour is selected.
        return mainViewModel.hasSelectedTour()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            200 -> {
                clearSelectionState()
            }
            // 302 is the request code passed to createGpsDialog. Returning from the GPS
            // dialog continues with the permission check.
            302 -> {
                // GPS dialog result
                checkLocationPermission()
            }
            // A returned tour is selected only on RESULT_OK, but the default screen opens for any
            // result.
            202 -> {
                if (resultCode == RESULT_OK) {
                    val refreshedTour = data!!.getSerializableExtra("tour") as Tour?
                    selectTour(refreshedTour)
                }
                openDefaultScreen()
            }
            // 203 comes from onNavigateToSight; the sight handed back there is selected when it
            // differs by identity.
            203 -> {
                if (resultCode == RESULT_OK) {
                    val returnedSight = data!!.getSerializableExtra("currentSight") as Sight?
                    updateSelectedSight(returnedSight)
                }
            }
            else -> {}
        }
    }

    override fun onStart() {
        super.onStart()
        // GPS and permission are checked on each start, location updates begin on each resume and
        // stop on each stop; without a tracker the stop is skipped.
        checkLocationPermissionOnStart()
    }

    override fun onResume() {
        super.onResume()
        startLocationUpdates()
    }

    override fun onStop() {
        super.onStop()
        val tracker = sightsManager.locationTracker
        tracker?.stopUpdates(this)
    }

    private fun checkLocationPermissionOnStart() {
        if (LocationTracker.isGpsEnabled(this)) {
            checkLocationPermission()
        } else {
            if (!gpsDialog.isShowing) {
                gpsDialog.show()
            }
        }
    }

    override fun onDownloadComplete(tourId: Int, success: Boolean) {
        // The download icon refreshes for every result. On success with a known tour a dialog
        // follows: for the tour already selected it only confirms, and for any other it offers to
        // launch the tour through confirmMelreVio.
        updateDownloadIcon()

        if (success) {
            val downloadedTour = mainViewModel.getTour(tourId) ?: return

            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setTitle(
                getString(R.string.tour_download_dialog_successful_title, downloadedTour.name)
            )

            if (mainViewModel.getSelectedTourId() == tourId) {
                dialogBuilder.setPositiveButton(R.string.intro_tutorial_skip_button_text, null)
            } else {
                dialogBuilder.setMessage(R.string.tour_download_successful_message)
                dialogBuilder.setPositiveButton(R.string.tour_download_successful_launch_tour_button_text) { _, _ ->
                    confirmMelreVio(downloadedTour)
                }
                dialogBuilder.setNegativeButton(R.string.option_cancel, null)
            }

            dialogBuilder.create().show()
        }
    }

    private fun confirmMelreVio(tour: Tour) {
        // A game tour passes through the game consent dialog before it is selected.
        if (mainViewModel.isTourGameEnabled(tour)) {
            ConsentDialogFragment(ConfirmationCallback(this, tour.id, tour))
                .show(supportFragmentManager, "ConsentDialogFragment")
        } else {
            selectTour(tour)
        }
    }
}
