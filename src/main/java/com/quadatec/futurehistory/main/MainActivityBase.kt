package com.quadatec.futurehistory.main

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.GravityCompat
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.base.BaseToolbarActivity
import app.di.DependencyFactory
import app.media.DownloadReceiver
import app.model.Sight
import app.model.SightCluster
import app.model.Tour
import app.sight.SightsManager
import app.sight.TourPreferences
import app.viewmodel.ToursViewModel
import com.quadatec.futurehistory.common.ui.ToolbarIconButton
import com.quadatec.futurehistory.feedback.AppRatingActivity
import com.quadatec.futurehistory.filter.FilterActivity
import com.quadatec.futurehistory.main.ui.SidebarDrawerLayout
import com.quadatec.futurehistory.sight.detail.SightDetailActivity
import com.quadatec.futurehistory.taunusstein.R
import com.quadatec.futurehistory.tour.list.TourListActivity
import geocaching.game.ui.GameOverviewDialogFragment

/**
 * The frame of the main screen: toolbar with the filter and tours buttons, the side drawer, the
 * selected tour and what the launch intent asks for. The subclass fills R.id.layout_view_stub.
 */
abstract class MainActivityBase : BaseToolbarActivity(), DownloadReceiver.DownloadListener {

    internal lateinit var mainViewModel: ToursViewModel
    lateinit var toolbarButtonFilter: ToolbarIconButton
    private lateinit var toolbarButtonTours: ToolbarIconButton
    private lateinit var drawerLayout: SidebarDrawerLayout
    private lateinit var drawerToggle: ActionBarDrawerToggle
    private val downloadReceiver = DownloadReceiver(this)

    /** Set by the subclass; handed to the SightsManager whenever the screen comes back. */
    var sightsListener: SightsManager.SightsListener? = null

    val preferences: TourPreferences
        get() = settings
    val sightsManager: SightsManager
        get() = tourCatalog

    var selectedTour: Tour?
        get() = mainViewModel.selectedTour.value
        set(value) = selectTour(value)

    abstract fun openDefaultScreen()

    /** Brings the screen up to date with the filter and the sights (on every resume). */
    abstract fun refreshContent()

    abstract fun onLanguageSelected(language: String?)

    /** True when the toolbar shows back (closing the selected tour) instead of the drawer. */
    abstract fun shouldShowBack(): Boolean

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_base)
        mainViewModel = ViewModelProvider(this, DependencyFactory.createToursViewModelFactory(app))[ToursViewModel::class.java]
        findAndSetupToolbar()

        drawerLayout = findViewById(R.id.main_drawer_layout)
        drawerLayout.initDrawer()
        drawerToggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.main_drawer_open, R.string.main_drawer_close)
        drawerToggle.setToolbarNavigationClickListener { onBackPressed() }
        drawerLayout.addDrawerListener(drawerToggle)

        toolbarButtonFilter = findViewById(R.id.toolbar_button_filter)
        toolbarButtonFilter.setOnClickListener { startActivity(FilterActivity.newIntent(this)) }
        toolbarButtonTours = findViewById(R.id.toolbar_button_tours)
        toolbarButtonTours.setOnClickListener { openTourList() }
        updateToolbar()

        if (savedInstanceState == null) {
            AppRatingActivity.showIfDue(this, settings)
        }
    }

    override fun onResume() {
        super.onResume()
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, IntentFilter(DownloadReceiver.ACTION))
        sightsManager.setListener(sightsListener)
        updateDownloadIcon()
        refreshContent()
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver)
    }

    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else if (shouldShowBack()) {
            selectTour(null)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Opens what the launch intent names (a tour's detail, whose buttons decide whether it may start,
     * or a sight to show), once; otherwise the tour list on the very first start of a game build,
     * else the default screen.
     */
    fun openInitialScreen() {
        val tourId = intent.getIntExtra(EXTRA_TOUR_ID, -1)
        val sightId = intent.getIntExtra(EXTRA_SIGHT_ID, -1)
        intent.removeExtra(EXTRA_TOUR_ID)
        intent.removeExtra(EXTRA_SIGHT_ID)
        val deeplink = if (sightId != -1) mainViewModel.findSightDeeplink(sightId) else null
        if (tourId != -1) {
            startActivityForResult(TourListActivity.createIntent(this, tourId, mainViewModel.getSelectedTourId()), 202)
        } else if (deeplink != null) {
            startActivity(SightDetailActivity.createIntent(this, deeplink.sights, deeplink.position, deeplink.position))
        } else if (mainViewModel.markTourListShownIfFirst()) {
            openTourList()
        } else {
            openDefaultScreen()
        }
    }

    /** Selects the tour (null: none); a game tour also opens its game overview. */
    fun selectTour(tour: Tour?) {
        mainViewModel.setSelectedTour(tour)
        if (tour != null && mainViewModel.isTourGameEnabled(tour)) {
            GameOverviewDialogFragment(tour.id).show(supportFragmentManager, "GameOverviewDialogFragment")
        }
    }

    /** The sight detail, paging through the sights of the sight's group; index is the sight's place in the list below the map. */
    fun createSightIntent(sight: Sight, group: SightCluster, index: Int): Intent =
        SightDetailActivity.createIntent(this, group.sights, index, group.sights.indexOf(sight).coerceAtLeast(0))

    /** Opens the sight detail; with clearSelectionOnReturn the selection is cleared when it closes (result 200). */
    fun openSight(sight: Sight, group: SightCluster, index: Int, clearSelectionOnReturn: Boolean) {
        val intent = createSightIntent(sight, group, index)
        if (clearSelectionOnReturn) startActivityForResult(intent, 200) else startActivity(intent)
        overridePendingTransition(R.animator.activity_slide_in_from_right, R.animator.activity_stay)
    }

    /** The tours (result 202 returns the tour to select). */
    private fun openTourList() {
        startActivityForResult(TourListActivity.createIntent(this, -1, mainViewModel.getSelectedTourId()), 202)
    }

    /** The downloaded tours, as the drawer's downloads item asks (result 202 as above). */
    fun openDownloadedTours() {
        startActivityForResult(TourListActivity.createDownloadedToursIntent(this), 202)
    }

    fun openSelectedTour() {
        val tourId = mainViewModel.getSelectedTourId()
        startActivityForResult(TourListActivity.createIntent(this, tourId, tourId), 202)
    }

    fun isSingleTour() = DependencyFactory.createTourRepository(app).getAllTours().size == 1

    /** The title shows the selected tour; the navigation button is back while shouldShowBack. */
    fun updateToolbar() {
        title = selectedTour?.title ?: getString(R.string.app_name)
        drawerToggle.isDrawerIndicatorEnabled = !shouldShowBack()
        drawerToggle.syncState()
    }

    /** The tours button shows a download sign while tours wait to be downloaded. */
    fun updateDownloadIcon() {
        toolbarButtonTours.drawableEnd = if (settings.getTourIdsToDownload().isEmpty()) null
            else AppCompatResources.getDrawable(this, android.R.drawable.stat_sys_download)
    }

    override fun onDownloadProgress(tourId: Int, progress: Float) {
        updateDownloadIcon()
    }

    companion object {
        private const val EXTRA_TOUR_ID = "tourId"
        private const val EXTRA_SIGHT_ID = "sightId"

        fun createIntent(context: Context, showAnimation: Boolean): Intent =
            Intent(context, MainActivityMapView::class.java).apply {
                if (!showAnimation) addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            }

        /** The main screen with the tour selected. */
        fun createTourIntent(context: Context, tourId: Int): Intent =
            createIntent(context, true).putExtra(EXTRA_TOUR_ID, tourId)

        /** The main screen showing the sight. */
        fun createSightIntent(context: Context, sightId: Int): Intent =
            createIntent(context, true).putExtra(EXTRA_SIGHT_ID, sightId)
    }
}
