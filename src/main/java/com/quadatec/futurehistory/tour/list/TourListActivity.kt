/*
 * Hosts the tour screens in one fragment container and picks the first screen from intent extras
 * and view model state. Each screen change replaces the fragment in R.id.fragmentContainer. A
 * category selection pushes a tour grid, a chosen tour opens the detail screen, and the detail
 * host callbacks end the activity, with openTour possibly asking for consent first. onCreate must
 * set the fragment factory before super.onCreate and opens an initial screen only on a fresh
 * start. Finishing through endTour or openTour returns RESULT_OK with a "tour" extra; continueTour
 * finishes without a result.
 */
package com.quadatec.futurehistory.tour.list

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.base.BaseToolbarActivity
import com.quadatec.futurehistory.taunusstein.R
import com.quadatec.futurehistory.tutorial.IntroductionTutorialActivity
import consent.ConsentDialogFragment
import app.tour.detail.TourDetailFragment
import app.di.DependencyFactory
import app.dialog.TourListener
import kotlinx.coroutines.launch
import app.model.Tour
import app.tour.TourFragmentFactory
import app.tour.TourViewModel
import app.melrevio.TourDownloadsFragment
import tutorial.ScenarioType

class TourListActivity : BaseToolbarActivity(),
    TourListFragment.TourSelectionListener,
    TourDetailFragment.TourDetailHost,
    TourListener, TourListener.SelectionListener {

    private lateinit var viewModel: TourViewModel

    companion object {
        private const val KEY_TOUR_ID = "tourId"
        private const val KEY_SELECTED_TOUR_ID = "selectedTourId"
        private const val KEY_SHOW_DOWNLOADED_TOURS_ONLY = "showDownloadedToursOnly"

        /**
         * selectedTourId becomes viewModel.currentTourId in onCreate, while tourId picks which
         * detail screen opens first.
         */
        fun createIntent(packageContext: Context, tourId: Int, selectedTourId: Int): Intent {
            return Intent(packageContext, TourListActivity::class.java).apply {
                putExtra(KEY_TOUR_ID, tourId)
                putExtra(KEY_SELECTED_TOUR_ID, selectedTourId)
                putExtra(KEY_SHOW_DOWNLOADED_TOURS_ONLY, false)
            }
        }

        fun createDownloadedToursIntent(packageContext: Context): Intent {
            return Intent(packageContext, TourListActivity::class.java).apply {
                // -1 is the "no tour" value that openInitialScreen and onCreate also use as their
                // default.
                putExtra(KEY_TOUR_ID, -1)
                putExtra(KEY_SELECTED_TOUR_ID, -1)
                putExtra(KEY_SHOW_DOWNLOADED_TOURS_ONLY, true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        viewModel = ViewModelProvider(this, DependencyFactory.createTourViewModelFactory(app))
            .get(TourViewModel::class.java)

        // The fragment factory has to be set before super.onCreate() restores any fragments
        supportFragmentManager.fragmentFactory =
            TourFragmentFactory(
                tourViewModelFactory = DependencyFactory.createTourViewModelFactory(app),
                tourDownloadsViewModelFactory = DependencyFactory.createTourDownloadsViewModelFactory(app),
                settings = settings
            )

        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_container)

        // Runs on every onCreate, including recreation, and falls back to -1 if the extra is
        // absent.
        viewModel.currentTourId = intent.getIntExtra(KEY_SELECTED_TOUR_ID, -1)

        // Restored fragments keep the screen the user was on.
        if (savedInstanceState == null) openInitialScreen()
    }

    private fun openInitialScreen() {
        val tourId = intent.getIntExtra(KEY_TOUR_ID, -1)
        val showDownloadedToursOnly =
            intent.getBooleanExtra(KEY_SHOW_DOWNLOADED_TOURS_ONLY, false)
        // Order matters: unlocked tours win over every extra, so even a downloaded-tours intent
        // opens the current tour's detail when hasUnlockedTours is true, and an explicit tourId
        // wins over the stored current tour.
        when {
            viewModel.hasUnlockedTours() -> showTourDetail(viewModel.currentTour.id)
            showDownloadedToursOnly -> showDownloadedTours()
            tourId != -1 -> showTourDetail(tourId)
            viewModel.hasCurrentTour -> showTourDetail(viewModel.currentTourId)
            else -> showTourCategories()
        }
    }

    private fun showTourCategories() {
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.fragmentContainer,
                TourListFragment::class.java,
                null
            )
            .commit()
    }

    private fun showTourDetail(tourId: Int) {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        if (currentFragment is TourDetailFragment) {
            return // Do not recreate a fragment if its already existing
        }

        // An unknown id closes the activity instead of opening a detail screen with no tour.
        if (viewModel.getTourById(tourId) == null) {
            finish()
            return
        }

        // For example, tourId 5 with currentTourId 5 passes true, and tourId 7 passes false.
        val isTourAlreadyReadyForTracking = tourId == viewModel.currentTourId
        val isDownloadedTourListOpen = currentFragment is TourDownloadsFragment
        val isTourListOpen = currentFragment is TourListFragment

        supportFragmentManager.beginTransaction().apply {
            replace(
                R.id.fragmentContainer,
                TourDetailFragment::class.java,
                TourDetailFragment.newArguments(tourId, isTourAlreadyReadyForTracking)
            )
            // Only coming from a list adds a back stack entry, so Back returns to that list; a
            // detail screen opened first has no entry, and Back leaves the activity.
            if (isTourListOpen || isDownloadedTourListOpen)
                addToBackStack(null)
        }.commit()
    }

    private fun showDownloadedTours() {
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.fragmentContainer,
                TourDownloadsFragment::class.java,
                null
            )
            .commit()
    }

    override fun onSelectionChanged(
        tourIds: List<Int>,
        tourCategoryTitle: CharSequence
    ) {
        // Copies the ids into an ArrayList because the grid arguments require one; the back stack
        // entry lets Back return to the categories.
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.fragmentContainer,
                TourGridFragment::class.java,
                TourGridFragment.newArguments(ArrayList(tourIds), tourCategoryTitle)
            )
            .addToBackStack(null)
            .commit()
    }

    override fun onTourChosen(tour: Tour) {
        showTourDetail(tour.id)
    }

    override fun openTour(tour: Tour) {
        // Runs in lifecycleScope, so the consent check and dialog are cancelled if the activity is
        // destroyed.
        lifecycleScope.launch {
            if (viewModel.shouldShowPlayTourConsent(tour)) {
                ConsentDialogFragment(object : ConsentDialogFragment.Listener {
                    override fun onResult(accepted: Boolean) {
                        if (accepted) {
                            viewModel.setGameConsentGranted.setGranted(tour.id)
                        }
                        // Declining only skips recording consent; in both cases the activity
                        // finishes and returns the tour.
                        finishWithResult(tour)
                    }
                }).show(supportFragmentManager, "ConsentDialogFragment")
            } else {
                finishWithResult(tour)
            }
        }
    }

    override fun startTour() {
        // Starts the tutorial on top without finishing this activity.
        startActivity(IntroductionTutorialActivity.createIntent(this, ScenarioType.WITH_DEEPLINK))
    }

    /**
     * This finishes without calling setResult, unlike endTour() and openTour().
     */
    override fun continueTour() {
        super.finish()
    }

    override fun endTour() {
        finishWithResult(null)
    }

    private fun finishWithResult(tour: Tour?) {
        // endTour passes null, so the result then carries a null "tour" extra.
        val data = Intent().apply { putExtra("tour", tour) }
        setResult(Activity.RESULT_OK, data)
        super.finish()
    }
}
