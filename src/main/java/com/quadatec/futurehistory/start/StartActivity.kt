/*
 * Loader screen that runs setup steps in a fixed order before opening the main screen: legal home
 * acceptance, settings (taxonomy), tours, and then the tour-purchases request. loadData is the
 * dispatcher. It picks the first step that is not yet done from isLegalHomeShown, toursLoaded and
 * purchasesLoaded, and the tourList and legalRequested observers and the taxonomy callbacks call
 * it again after each step. When the device is offline, a dialog leads to continueWithoutData,
 * which uses cached settings and skips the remaining online steps. Errors show a message and a
 * "load again" link that reruns loadData.
 */
package com.quadatec.futurehistory.start

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import app.base.BaseToolbarActivity
import app.config.AppTracker
import app.network.Resource
import app.di.DependencyFactory
import app.sight.AppSettings
import app.start.InitialStartViewModel
import com.quadatec.futurehistory.download.TourDownloader
import com.quadatec.futurehistory.legal.LegalHomeActivity
import com.quadatec.futurehistory.main.MainActivityBase
import com.quadatec.futurehistory.taunusstein.R
import app.network.isOnline

class StartActivity : BaseToolbarActivity(), AppSettings.TaxonomyCallback {

    companion object StartLauncher {

        fun createIntent(context: Context): Intent {
            return Intent(context, StartActivity::class.java)
        }

        @JvmStatic
        fun createSightIntent(context: Context, sightId: Int): Intent {
            return Intent(context, StartActivity::class.java).also {
                it.putExtra("sightId", sightId)
            }
        }

        @JvmStatic
        fun createTourIntent(context: Context, tourId: Int): Intent {
            return Intent(context, StartActivity::class.java).also {
                it.putExtra("tourId", tourId)
                // The tour-open event is tracked when this intent is built, before any activity is
                // started with it.
                AppTracker.trackTourOpened()
            }
        }
    }

    private lateinit var viewModel: InitialStartViewModel

    private lateinit var loadingTextView: TextView
    private lateinit var loadAgainTextView: TextView
    private lateinit var progressView: View

    /**
     * Becomes true on a Success or a NoNetwork tour result, so an offline result still counts as
     * done.
     */
    private var toursLoaded = false
    private var purchasesLoaded = false
    /**
     * Updated in onPause and onResume so the offline dialog is only shown while the screen is
     * resumed.
     */
    private var isActive = true

    /**
     * Registered as a property initializer, so registration happens before the activity is
     * started, as the Activity Result API requires.
     */
    private val legalLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onLegalResult(it)
    }

    private fun showError(message: String) {
        loadingTextView.text = message
        loadAgainTextView.visibility = View.VISIBLE
        progressView.visibility = View.GONE
    }

    private fun observeViewModel() {
        viewModel.run {
            tourList.observe(this@StartActivity) { listResource ->
                toursLoaded = listResource is Resource.Success || listResource is Resource.NoNetwork
                when (listResource) {
                    is Resource.Loading -> { }
                    is Resource.Success -> {
                        // A success that comes from a refresh goes through continueWithoutData,
                        // which opens the main screen with the animation because toursLoaded is
                        // now true.
                        if (viewModel.isRefreshing()) {
                            continueWithoutData()
                        } else {
                            loadData()
                        }
                    }
                    is Resource.Error -> {
                        val errorMessage = getString(R.string.load_data_error_loading_data)
                        showError(errorMessage)
                    }
                    is Resource.NoNetwork -> {
                        val errorMessage = getString(R.string.load_data_network_error)
                        showError(errorMessage)
                        // After the error text is shown the flow still continues, and because
                        // toursLoaded is already true, continueWithoutData opens the main screen.
                        continueWithoutData()
                    }
                }
            }
            legalRequested.observe(this@StartActivity) {
                // Counts only at the purchases step: owned purchases known earlier must neither
                // run the current step again nor skip the purchases step.
                if (toursLoaded && !purchasesLoaded) {
                    purchasesLoaded = it
                    loadData()
                }
            }
        }
    }

    private fun openLegalHome() {
        val intent = Intent(this, LegalHomeActivity::class.java)
        legalLauncher.launch(intent)
    }

    private fun onLegalResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            // Observers are attached only after the legal screen is accepted, and onCreate skips
            // them on this path, so they are registered only once.
            observeViewModel()
            loadData()
        } else {
            // Declining or backing out of the legal screen closes the loader without going
            // further.
            finish()
        }
    }

    private fun openMainScreen(showAnimation: Boolean) {
        // -1 marks an absent extra. A tour id takes precedence, so an intent carrying tourId 5 and
        // sightId 3 opens the tour.
        val tourId = intent.getIntExtra("tourId", -1)
        val sightId = intent.getIntExtra("sightId", -1)

        if (app.shouldDownloadAllTours) {
            viewModel.downloadAllTours(this, TourDownloader())
        }

        val nextIntent = if (tourId != -1) {
            MainActivityBase.createTourIntent(this, tourId)
        } else if (sightId > -1) {
            MainActivityBase.createSightIntent(this, sightId)
        } else {
            MainActivityBase.createIntent(this, showAnimation)
        }

        startActivity(nextIntent)
        // The loader is done; Back from the main screen must not return to it.
        finish()
    }

    private fun continueWithoutData() {
        loadingTextView.visibility = View.GONE
        progressView.visibility = View.VISIBLE
        loadAgainTextView.visibility = View.GONE

        // Falls back to the cached settings only when the online settings step has not completed.
        if (!viewModel.isLegalHomeShown) {
            viewModel.taxonomyModel.loadCachedTaxonomy()
        }

        // When tours are still missing, a non-forced load is started and its result arrives
        // through the tourList observer.
        if (!toursLoaded) {
            viewModel.loadTours(true, false)
        } else {
            openMainScreen(true)
        }
    }

    private fun onOfflineDialogOk(dialog: DialogInterface, which: Int) {
        continueWithoutData()
    }

    private fun showOfflineDialog() {
        if (isActive) {
            AlertDialog.Builder(this).also { builder ->
                builder.setTitle(getString(R.string.ask_to_start_offline_title))
                builder.setMessage(R.string.ask_to_start_offline_message)
                // The dialog cannot be dismissed, so OK, which continues without data, is the only
                // way out.
                builder.setCancelable(false)
                builder.setPositiveButton(R.string.option_ok) { d, w -> onOfflineDialogOk(d, w) }
                builder.create().show()
            }
        }
    }

    private fun loadData() {
        if (!applicationContext.isOnline()) {
            showOfflineDialog()
        } else {
            progressView.visibility = View.VISIBLE
            loadAgainTextView.visibility = View.GONE

            // Branch order encodes the step order. For example, with legal shown, tours loaded and
            // purchases not loaded, only the purchases branch runs; when all three are done, the
            // main screen opens without the animation.
            when {
                !viewModel.isLegalHomeShown -> {
                    // The activity passes itself as the TaxonomyCallback, so the result comes back
                    // through onSuccess, onError or onNoNetwork.
                    viewModel.taxonomyModel.loadTaxonomy(this, sightApi)
                    loadingTextView.text = getText(R.string.load_data_loading_settings)
                }
                !toursLoaded -> {
                    loadingTextView.text = getText(R.string.load_data_loading_tours)
                    viewModel.loadTours(triggeredByPullToRefresh = false, forced = true)
                }
                toursLoaded && !purchasesLoaded -> {
                    loadingTextView.text = getText(R.string.load_data_loading_tour_purchases)
                    viewModel.requestLegal()
                }
                else -> openMainScreen(false)
            }
        }
    }

    private fun onLoadAgainClick(view: View) {
        loadData()
    }

    private fun bindViews() {
        loadingTextView = findViewById(R.id.start_load_text)
        loadAgainTextView = findViewById(R.id.start_load_again)
        progressView = findViewById(R.id.start_load_progress)

        loadAgainTextView.setOnClickListener { onLoadAgainClick(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)

        val factory = DependencyFactory.createInitialStartViewModelFactory(app)
        viewModel = ViewModelProvider(this, factory).get(InitialStartViewModel::class.java)

        bindViews()

        // Legal home already accepted: start loading directly. Otherwise loading resumes in
        // onLegalResult.
        if (viewModel.hasShownLegalHome.isLegalHomeShown()) {
            observeViewModel()
            loadData()
        } else {
            openLegalHome()
        }
    }

    override fun onPause() {
        super.onPause()
        isActive = false
    }

    override fun onResume() {
        super.onResume()
        isActive = true
    }

    override fun onError() {
        val message = getString(R.string.load_data_error_loading_data)
        showError(message)
    }

    override fun onSuccess() {
        // Marks the settings step as done and detaches this callback, so the next loadData moves
        // on to the tours step.
        viewModel.setLegalHomeShown(true)
        viewModel.taxonomyModel.clearListener()
        loadData()
    }

    override fun onNoNetwork() {
        val message = getString(R.string.load_data_network_error)
        showError(message)
    }
}
