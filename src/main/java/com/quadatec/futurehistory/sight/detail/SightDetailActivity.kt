/*
 * Shows a swipeable pager of sights and the controls around it: a toolbar with a counter, previous
 * and next buttons, a bottom menu, an optional eye menu, a side drawer and overlay buttons for
 * video and 360 panorama. The sight list and start page arrive as intent extras and go into a
 * SightViewModel. Each page selection refreshes every control from the current sight, which is
 * read through media. The view model's isNavigating flag decides whether the bars are shown or
 * slid off screen. Taps from the menus, the drawer and the detail fragment start other sight
 * activities, and two of them return results here.
 */
package com.quadatec.futurehistory.sight.detail

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2

import app.config.BuildFlavor
import app.di.DependencyFactory
import app.model.Sight
import com.quadatec.futurehistory.sight.SightInfoActivity
import com.quadatec.futurehistory.sight.SightMapActivity
import com.quadatec.futurehistory.sight.SightNavigationActivity
import com.quadatec.futurehistory.sight.SightTextActivity
import com.quadatec.futurehistory.sight.SightZoomActivity
import com.quadatec.futurehistory.sight.VideoPlayerActivity
import com.quadatec.futurehistory.sight.ar.ui.AugmentedRealityActivity
import com.quadatec.futurehistory.sight.ar.ui.AugmentedRealityActivityLandscape
import com.quadatec.futurehistory.sight.ar.ui.AugmentedRealityExtendedActivity
import com.quadatec.futurehistory.sight.audio.AudioPlayerActivity
import com.quadatec.futurehistory.sight.detail.ui.EyeMenuView
import com.quadatec.futurehistory.sight.detail.ui.SightDetailBottomMenuView
import com.quadatec.futurehistory.sight.detail.ui.SightDetailDrawer
import com.quadatec.futurehistory.sight.panorama.PanoramaActivity
import sight.pager.SightViewModel
import sight.pager.SightViewModelFactory
import sight.pager.SightsPagerAdapter
import com.quadatec.futurehistory.taunusstein.R

import de.bjornson.custom.TypefaceTextView

import util.HtmlFormatter

import onboarding.OnboardingHelper
import onboarding.OnboardingTarget

/**
 * Acts as the listener for the bottom menu, eye menu, detail fragment and drawer, so their
 * callbacks all arrive in this class and act on whichever sight is current in the pager.
 */
class SightDetailActivity : AudioPlayerActivity(), SightDetailBottomMenuView.BottomMenuListener, EyeMenuView.ActionListener,
    SightDetailFragment.SightDetailListener, SightDetailDrawer.Listener {

    lateinit private var bottomMenuView: SightDetailBottomMenuView
    lateinit private var drawerLayout: DrawerLayout
    lateinit private var drawer: SightDetailDrawer
    /**
     * Stays null when the build flavor disables the eye menu, so every use goes through a safe
     * call.
     */
    private var eyeMenuView: EyeMenuView? = null
    lateinit private var viewModel: SightViewModel
    lateinit private var viewPager: ViewPager2
    lateinit private var viewPagerAdapter: SightsPagerAdapter
    /**
     * Page to open on first start, read from the intent only when there is no saved state.
     */
    private var startPosition: Int = 0

    lateinit private var previousPageButton: TypefaceTextView
    lateinit private var nextPageButton: TypefaceTextView
    lateinit private var toolbarCounter: TextView

    lateinit private var playVideoButton: ImageButton
    lateinit private var start360PanoramaButton: ImageButton

    /**
     * Cleared around page jumps made in code, so that onPageSelected does not stop audio playback
     * for those jumps.
     */
    private var pageChangeEnabled = true

    /**
     * While the bars are hidden, a tap brings them back; otherwise the tap hides them through
     * toggleEyeMenu.
     */
    override fun onDetailTap() {
        if (viewModel.isNavigating) {
            showBars()
        } else {
            toggleEyeMenu()
        }
    }

    /**
     * Closes the drawer after every selection, including ids not handled here.
     */
    override fun onMenuItemSelected(itemId: Int) {
        when (itemId) {
            R.id.sight_detail_menu_augmented_reality -> openAugmentedReality()
            R.id.sight_detail_tmp_ar_extension -> openArExtended()
            R.id.sight_detail_menu_directions -> openNavigation()
            R.id.sight_detail_menu_info -> openInfo()
            R.id.sight_detail_menu_share -> shareSight()
        }
        drawerLayout.closeDrawers()
    }

    /**
     * Request code 1 comes from openAugmentedReality and code 2 from openNavigation; other codes
     * go to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            1 -> if (resultCode == RESULT_OK) {
                // The AR screen may return a different sight; the pager then jumps to it without
                // animation.
                val sight = data!!.getSerializableExtra("sight") as Sight
                val currentSight = media
                if (currentSight.sightId != sight.sightId) {
                    val pagerAdapter = viewPager.adapter as SightsPagerAdapter
                    val index = pagerAdapter.indexOfSight(sight)
                    // The flag stays false only for the synchronous setCurrentItem call, so this
                    // jump keeps the current audio playing.
                    pageChangeEnabled = false
                    viewPager.setCurrentItem(index, false)
                    pageChangeEnabled = true
                }
            }
            2 -> when (resultCode) {
                Activity.RESULT_OK -> {
                    // Returning normally from navigation offers the eye menu onboarding, which
                    // still shows at most once.
                    maybeShowEyeMenu()
                }
                Activity.RESULT_CANCELED -> {
                    // With this extra set, cancelling navigation also closes this screen instead
                    // of showing the detail page.
                    if (intent != null && intent.getBooleanExtra("backPressLeadsToMainActivity", false)) {
                        finish()
                        return
                    }
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onAudioClicked() {
        playAudio()
    }

    override fun onVideoClicked() {
        playVideo()
    }

    /**
     * Hides both menus before the player appears so they do not overlap it.
     */
    override fun showPlayer() {
        eyeMenuView?.hide()
        bottomMenuView.hide()
        super.showPlayer()
    }

    /**
     * After playback stops, the menus come back only if the bars are not hidden.
     */
    override fun stop() {
        super.stop()
        setAudioButtonActivated(false)
        if (!viewModel.isNavigating) {
            eyeMenuView?.show()
            bottomMenuView.show()
        }
    }

    fun setAudioButtonActivated(activated: Boolean) {
        bottomMenuView.setAudioButtonActivated(activated)
    }

    /**
     * Back closes the drawer first, then collapses an expanded eye menu, and only then finishes.
     * On finish it returns the sight being shown, so the caller can follow pages swiped here.
     */
    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(drawer)) {
            drawerLayout.closeDrawer(drawer)
        } else {
            val eyeView = eyeMenuView
            if (eyeView != null && eyeView.isExpanded()) {
                eyeView.collapse()
            } else {
                val returnIntent = Intent()
                returnIntent.putExtra("currentSight", media)
                setResult(Activity.RESULT_OK, returnIntent)
                finish()
            }
        }
    }

    /**
     * The content view is set before super.onCreate, so the superclass's onCreate already runs
     * against this layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_sight_detail)
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            // On recreation the field keeps its default of 0.
            startPosition = intent.getIntExtra("startPosition", 0)
        }

        val factory: SightViewModelFactory = DependencyFactory.createSightViewModelFactory(app)
        viewModel = ViewModelProvider(this, factory).get(SightViewModel::class.java)
        // The extra is cast without a check; createIntent stores it as an ArrayList of Sight.
        viewModel.sights = intent.getSerializableExtra("sights") as List<Sight>
        // Filled from the "selectedTour" extra; -1 when the extra is missing.
        viewModel.selectedIndex = intent.getIntExtra("selectedTour", -1)

        bindViews()

        // The extra is removed after use, so the recreated activity does not start navigation
        // again.
        if (intent.getBooleanExtra("startNavigation", false)) {
            intent.removeExtra("startNavigation")
            openNavigation()
        } else {
            maybeShowEyeMenu()
        }
    }

    override fun onResume() {
        super.onResume()
        // Brings the audio button in line with the playback state, which may have changed while
        // the screen was in the background.
        setAudioButtonActivated(isAudioActive())
    }

    /**
     * Every action here reads the current sight through this override. For example, pager item 2
     * gives the adapter's third sight.
     */
    override fun getMedia(): Sight {
        return viewPagerAdapter.getSight(viewPager.currentItem)
    }

    /**
     * Like stop, this puts the menus back only when the bars are not hidden.
     */
    override fun hideControlsNow() {
        super.hideControlsNow()
        setAudioButtonActivated(isAudioActive())
        if (!viewModel.isNavigating) {
            eyeMenuView?.show()
            bottomMenuView.show()
        }
    }

    override fun onVideoSelected() {
        playVideo()
    }

    override fun onZoomIn() {
        hideBars()
    }

    /**
     * Zooming out brings the bars back only if the user had not hidden them.
     */
    override fun onZoomOut() {
        resetBarsOnResume()
    }

    override fun onArSelected() {
        openAugmentedReality()
    }

    override fun onZoomSelected() {
        openZoom()
    }

    override fun onMapClicked() {
        openSightMap()
    }

    override fun onZoomInClicked() {
        openZoom()
    }

    override fun onTextClicked() {
        openText()
    }

    override fun onMoreClicked() {
        toggleDrawer()
    }

    override fun onImage360Selected() {
        openPanoramaFromMenu()
    }

    /**
     * The views are bound in a set order: the counter, the bottom menu and the pager come first,
     * because later steps read the adapter and the menus.
     */
    private fun bindViews() {
        toolbarCounter = findViewById(R.id.sight_counter)
        updateCounterVisibility()
        initBottomMenu()
        initPager()
        initDrawer()
        initEyeMenu()
        initMediaButtons()

        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                when (state) {
                    // The overlay buttons are hidden while the user drags and come back from the
                    // new page's data once scrolling is idle.
                    ViewPager2.SCROLL_STATE_IDLE -> updateMediaButtons()
                    ViewPager2.SCROLL_STATE_DRAGGING -> hideMediaButtons()
                }
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                refreshForPosition(position)
                // Binds the audio service again on every page change, since the current sight has
                // changed.
                super@SightDetailActivity.bindAudioService()
                if (pageChangeEnabled) {
                    super@SightDetailActivity.stop()
                }
            }
        })
        // Jumping to the start page must not stop the audio playback
        pageChangeEnabled = false
        // Moves to the start page without animation once the callback is in place.
        viewPager.setCurrentItem(startPosition, false)
        pageChangeEnabled = true

        // If the view model already has the bars hidden, the views are hidden again after their
        // first layout.
        if (viewModel.isNavigating) {
            startIntroAnimations()
        }
    }

    /**
     * Runs on each page selection and rebuilds the title, counter, buttons and menus from the
     * sight at that page.
     */
    private fun refreshForPosition(position: Int) {
        updateTitle()
        updateCounter(position)
        updatePageButtons()
        updateBottomMenu()
        updateBottomMenuState()
        updateEyeMenu()
        // May open a dialog, so each page change can show one.
        checkDialogs()
        updateMediaButtons()
    }

    private fun initBottomMenu() {
        bottomMenuView = findViewById(R.id.sight_detail_bottom_menu)
        bottomMenuView.bind(this)
    }

    private fun initPager() {
        viewPager = findViewById(R.id.pager)
        viewPagerAdapter = SightsPagerAdapter(this, viewModel.sights)
        viewPager.setAdapter(viewPagerAdapter)
        // Swiping is allowed only with a selection and a flavor that enables paging.
        // updatePageButtons also reads this setting, so the arrow buttons follow the same rule.
        viewPager.setUserInputEnabled(viewModel.hasSelection() && BuildFlavor.isPagingEnabled())

        previousPageButton = findViewById(R.id.sight_previous)
        // No bounds check here; the arrows are shown only when updatePageButtons finds a page in
        // that direction.
        previousPageButton.setOnClickListener({ viewPager.setCurrentItem(viewPager.getCurrentItem() - 1) })
        nextPageButton = findViewById(R.id.sight_next)
        nextPageButton.setOnClickListener({ viewPager.setCurrentItem(viewPager.getCurrentItem() + 1) })
    }

    private fun initDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout)
        drawer = findViewById(R.id.sight_detail_drawer)
        drawer.setListener(this)
    }

    private fun initEyeMenu() {
        // When the flavor disables the eye menu, eyeMenuView stays null and every eye menu call is
        // skipped.
        if (!BuildFlavor.isEyeMenuDisabled()) {
            val eyeMenu = findViewById<EyeMenuView>(R.id.eye_menu)
            eyeMenu.bind(this)
            eyeMenuView = eyeMenu
        }
    }

    private fun initMediaButtons() {
        playVideoButton = findViewById(R.id.play_sight_video_button)
        playVideoButton.setOnClickListener({ playVideo() })
        start360PanoramaButton = findViewById(R.id.play_sight_360_panorama_button)
        start360PanoramaButton.setOnClickListener { openPanorama() }
    }

    /**
     * Each view is moved only after its first layout, because its width, height and position are
     * zero before that. Each listener removes itself, so it runs once.
     */
    private fun startIntroAnimations() {
        val toolbar = toolbar
        toolbar?.viewTreeObserver?.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                toolbar!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                toolbar.visibility = View.INVISIBLE
                toolbar.animate().translationY(-toolbar.height.toFloat())
            }
        })

        bottomMenuView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                bottomMenuView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                bottomMenuView.visibility = View.INVISIBLE
                bottomMenuView.hide()
            }
        })

        val eyeMenu = eyeMenuView
        eyeMenu?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                eyeMenuView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                eyeMenuView?.visibility = View.INVISIBLE
                eyeMenuView?.hide()
            }
        })

        nextPageButton.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                nextPageButton.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // Pushes the button past the right edge of its parent. For example, a parent 1080
                // px wide and a button left of 960 give a shift of 120 px.
                val parentWidth = (nextPageButton.parent as ConstraintLayout).width
                val translation = parentWidth - nextPageButton.left
                nextPageButton.visibility = View.INVISIBLE
                nextPageButton.animate().translationX(translation.toFloat())
            }
        })

        previousPageButton.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                previousPageButton.viewTreeObserver.removeOnGlobalLayoutListener(this)
                previousPageButton.visibility = View.INVISIBLE
                // Moves the button left by its right edge, e.g. a right of 120 px shifts it by
                // -120, so it ends just off screen.
                previousPageButton.animate().translationX(-previousPageButton.right.toFloat())
            }
        })

        hideMediaButtons()
    }

    /**
     * Hides the bars only when there is no eye menu or it is collapsed; nothing here reverses
     * that, and onDetailTap calls showBars instead.
     */
    private fun toggleEyeMenu() {
        if (eyeMenuView == null || !eyeMenuView!!.isExpanded()) {
            viewModel.isNavigating = true
            animateBarsOut()
        }
    }

    private fun hideBars() {
        animateBarsOut()
    }

    private fun showBars() {
        viewModel.isNavigating = false
        resetBarsIn()
    }

    private fun resetBarsOnResume() {
        if (!viewModel.isNavigating) {
            resetBarsIn()
        }
    }

    /**
     * Sets the page buttons' visibility before sliding them back to a translation of 0, so buttons
     * with no page in that direction stay gone.
     */
    private fun resetBarsIn() {
        super.showToolbar()
        bottomMenuView.show()
        eyeMenuView?.show()
        updatePageButtons()
        nextPageButton.animate().translationX(0f)
        previousPageButton.animate().translationX(0f)
        updateMediaButtons()
    }

    private fun hideMediaButtons() {
        playVideoButton.visibility = View.GONE
        start360PanoramaButton.visibility = View.GONE
    }

    /**
     * Uses the toolbar width as the screen edge, and expects the toolbar to exist.
     */
    private fun animateBarsOut() {
        super.hideToolbar()
        bottomMenuView.hide()
        eyeMenuView?.hide()
        val toolbarWidth = toolbar!!.width
        val nextPageTranslation = toolbarWidth - nextPageButton.left
        nextPageButton.animate().translationX(nextPageTranslation.toFloat())
        previousPageButton.animate().translationX(-previousPageButton.right.toFloat())
        hideMediaButtons()
    }

    private fun updateCounterVisibility() {
        // The counter is shown only when swiping is possible: a selection, more than one sight,
        // and a flavor with paging.
        val hasMoreSights = viewModel.hasSelection() && viewModel.sights.size > 1
                && BuildFlavor.isPagingEnabled()
        toolbarCounter.visibility = if (hasMoreSights) View.VISIBLE else View.GONE
    }

    private fun updateTitle() {
        setTitle(media.getDisplayTitle(this, tourCatalog))
    }

    private fun updateCounter(position: Int) {
        // The pager position starts at 0, so it is shown plus one. For example, position 0 of 5
        // shows 1 and 5 in both the visible text and the accessibility text.
        val pagePosition = position + 1
        toolbarCounter.text = getString(R.string.sight_detail_title_counter, pagePosition, viewPagerAdapter.itemCount)
        toolbarCounter.contentDescription = getString(R.string.a11y_sight_detail_toolbar_counter, pagePosition, viewPagerAdapter.itemCount)
    }

    private fun updatePageButtons() {
        // Both arrows depend on swiping being enabled, so with paging off neither one ever shows.
        val hasPreviousPage = viewPager.isUserInputEnabled && viewPagerAdapter.hasPreviousPage(viewPager.getCurrentItem())
        previousPageButton.visibility = if (hasPreviousPage) View.VISIBLE else View.GONE
        val hasNextPage = viewPager.isUserInputEnabled && viewPagerAdapter.hasNextPage(viewPager.getCurrentItem())
        nextPageButton.visibility = if (hasNextPage) View.VISIBLE else View.GONE
    }

    private fun updateBottomMenu() {
        bottomMenuView.setAudioButtonVisible(viewModel.hasAudioInLanguage(media))
    }

    private fun updateEyeMenu() {
        if (viewModel.hasVideoInLanguage(media)) {
            eyeMenuView?.showVideoButtons()
        } else {
            eyeMenuView?.hideVideoButtons()
        }
        // AR buttons are tied to isFeatured, while openAugmentedReality picks its screen from
        // isEnabled.
        if (media.isFeatured()) {
            eyeMenuView?.showArButtons()
        } else {
            eyeMenuView?.hideArButtons()
        }
        if (media.getImage360() != null) {
            eyeMenuView?.showImage360Buttons()
        } else {
            eyeMenuView?.hideImage360Buttons()
        }
    }

    private fun updateBottomMenuState() {
        bottomMenuView.setVideoButtonVisible(viewModel.hasVideoInLanguage(media))
    }

    private fun updateMediaButtons() {
        // The overlay buttons stay hidden while the bars are hidden or the sight has an overlay
        // image. Each button then also needs its own media type.
        val mediaButtonsAllowed = !viewModel.isNavigating && !media.hasOverlayImage()
        start360PanoramaButton.visibility =
            if (mediaButtonsAllowed && viewModel.hasImage360(media)) View.VISIBLE else View.GONE
        playVideoButton.visibility =
            if (mediaButtonsAllowed && viewModel.hasVideoInLanguage(media)) View.VISIBLE else View.GONE
    }

    private fun openSightMap() {
        val intent = SightMapActivity.createIntent(this, media, viewModel.currentTour)
        // FLAG_ACTIVITY_NO_HISTORY keeps the map out of the back stack once the user leaves it.
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NO_HISTORY
        startActivity(intent)
    }

    /**
     * Uses request code 2, which onActivityResult handles.
     */
    private fun openNavigation() {
        startActivityForResult(
            SightNavigationActivity.createIntent(this, media, viewModel.selectedIndex), 2
        )
    }

    private fun openInfo() {
        startActivity(SightInfoActivity.createIntent(this, media))
    }

    private fun openText() {
        startActivity(SightTextActivity.createIntent(this, media))
    }

    private fun openZoom() {
        startActivity(SightZoomActivity.createIntent(this, media))
    }

    private fun openAugmentedReality() {
        val relatedSights = viewModel.getRelatedSights(media)
        // isEnabled picks the landscape AR screen. Request code 1 lets the AR screen send back a
        // sight to jump to.
        val intent = if (this.media.isEnabled()) {
            AugmentedRealityActivityLandscape.createLandscapeIntent(this, relatedSights, media)
        } else {
            AugmentedRealityActivity.createIntent(this, relatedSights, media)
        }
        startActivityForResult(intent, 1)
    }

    private fun openArExtended() {
        val intent = AugmentedRealityExtendedActivity.createIntent(this, media)
        startActivity(intent)
    }

    private fun playAudio() {
        super.play()
    }

    private fun playVideo() {
        // Published sights open the extended AR screen instead of the plain video player.
        val intent =
            if (media.isPublished()) AugmentedRealityExtendedActivity.createIntent(this, media) else VideoPlayerActivity.newSightIntent(this, media)
        startActivity(intent)
    }

    private fun openPanoramaFromMenu() {
        val intent = PanoramaActivity.createIntent(this, media)
        startActivity(intent)
    }

    /**
     * Does the same as openPanoramaFromMenu; it is used by the overlay button and the panorama
     * dialog.
     */
    private fun openPanorama() {
        val intent = PanoramaActivity.createIntent(this, media)
        startActivity(intent)
    }

    /**
     * The onboarding shows only while hasShownEyeMenuOnboarding() is false and an eye menu exists.
     * showEyeMenuOnboarding sets the flag to true, so it appears once.
     */
    private fun maybeShowEyeMenu() {
        if (!viewModel.hasShownEyeMenuOnboarding() && eyeMenuView != null) {
            showEyeMenuOnboarding()
        }
    }

    /**
     * The shown flag is set before the overlay opens. Without an eye menu the target view would be
     * null, and maybeShowEyeMenu prevents that.
     */
    private fun showEyeMenuOnboarding() {
        viewModel.setEyeMenuOnboardingShown(true)
        OnboardingHelper.show(
            this, OnboardingTarget(
                eyeMenuView?.eyeMenuButton,
                getString(R.string.onboarding_sight_detail_eye_menu),
                Gravity.TOP
            ), null
        )
    }

    /**
     * At most one dialog per page selection: the panorama dialog takes precedence, and the video
     * dialog is checked only when it did not show.
     */
    private fun checkDialogs() {
        val shouldShowPanoramaDialog = viewModel.shouldShowPanoramaInfo(media)
        if (shouldShowPanoramaDialog) {
            showPanoramaDialog()
            return
        }
        val shouldShowVideoDialog = viewModel.shouldShowVideoInfo(media)
        if (shouldShowVideoDialog) {
            showVideoDialog()
        }
    }

    private fun showPanoramaDialog() {
        // Marks the info as shown for this sight before the dialog appears, whichever button the
        // user then picks.
        settings.set360PanoramaInfoShown(media.sightId, true)
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(R.string.sight_detail_360_panorama_dialog_title)
        dialog.setMessage(HtmlFormatter.fromHtml(getString(R.string.sight_detail_360_panorama_dialog_message)))
        dialog.setPositiveButton(R.string.sight_detail_video_button_start) { _, _ -> openPanorama() }
        dialog.setNegativeButton(R.string.sight_detail_video_button_later) { _, _ -> }
        // Not cancelable, so the dialog closes only through one of its two buttons.
        dialog.setCancelable(false)
        dialog.create().show()
    }

    private fun showVideoDialog() {
        // Records the video info as shown for this sight id before showing the dialog.
        settings.setVideoInfoShown(media.sightId, true)
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(R.string.sight_detail_video_dialog_title)
        dialog.setMessage(HtmlFormatter.fromHtml(getString(R.string.sight_detail_video_dialog_message)))
        dialog.setPositiveButton(R.string.sight_detail_video_button_start) { _, _ -> playVideo() }
        dialog.setNegativeButton(R.string.sight_detail_video_button_later) { _, _ -> }
        dialog.setCancelable(false)
        dialog.create().show()
    }

    private fun toggleDrawer() {
        if (drawerLayout.isDrawerOpen(drawer)) {
            drawerLayout.closeDrawer(drawer)
        } else {
            drawerLayout.openDrawer(drawer)
        }
    }

    /**
     * Sends a plain-text ACTION_SEND message made from a fixed German sentence with the sight id
     * appended.
     */
    private fun shareSight() {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(
            Intent.EXTRA_TEXT,
            "Jetzt schau' dir das mal an: https://portal.example/de/node/${media.sightId}"
        )
        sendIntent.setType("text/plain")
        startActivity(sendIntent)
    }

    companion object {
        /**
         * Copies the list into an ArrayList so it can travel as a Serializable extra. The keys
         * match the ones read in onCreate, and selectedTour ends up in viewModel.selectedIndex.
         */
        fun createIntent(packageContext: Context, sights: List<Sight>, selectedTour: Int, position: Int): Intent {
            return Intent(packageContext, SightDetailActivity::class.java).apply {
                putExtra("sights", ArrayList(sights))
                putExtra("startPosition", position)
                putExtra("selectedTour", selectedTour)
            }
        }
    }
}
