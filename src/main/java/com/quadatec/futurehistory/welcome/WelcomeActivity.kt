/*
 * Shows a welcome screen whose layout WelcomeViewModel picks, then hands off to StartActivity.
 * onCreate collects the view model's state and sets one of two layouts, and each layout wires its
 * continue button to a different handler. A null state ends the activity at once with RESULT_OK.
 * Both continue paths store the download-all choice in app.shouldDownloadAllTours, start
 * StartActivity and finish, while the QR button opens the scanner and keeps this screen open.
 */
package com.quadatec.futurehistory.welcome

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import androidx.activity.viewModels
import androidx.annotation.LayoutRes
import androidx.lifecycle.lifecycleScope
import app.base.BaseToolbarActivity
import com.quadatec.futurehistory.barcodereader.BarcodeCaptureActivity
import com.quadatec.futurehistory.start.StartActivity
import com.quadatec.futurehistory.taunusstein.R
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch
import app.logging.Logs

class WelcomeActivity : BaseToolbarActivity() {

    companion object {
        fun createIntent(packageContext: Context): Intent {
            return Intent(packageContext, WelcomeActivity::class.java)
        }
    }

    private val viewModel by viewModels<WelcomeViewModel>()

    private fun showMainLayout(@LayoutRes layoutRes: Int) {
        setContentView(layoutRes)

        val continueButton = findViewById<MaterialButton>(R.id.continue_button)
        continueButton.setOnClickListener { onContinueClicked(it) }
        val qrScanButton = findViewById<MaterialButton>(R.id.qr_code_scanner_button)
        qrScanButton.setOnClickListener { onQrScanClicked(it) }
    }

    private fun showDownloadLayout(@LayoutRes layoutRes: Int) {
        setContentView(layoutRes)

        val continueButton = findViewById<MaterialButton>(R.id.continue_button)
        continueButton.setOnClickListener { onDownloadContinueClicked(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view model is created on first access here and sets its state in init. The first
        // collected value is therefore already the chosen step, so a null means no welcome step is
        // enabled rather than "not loaded yet".
        lifecycleScope.launch {
            viewModel.uiState.collect { uiState ->
                when (uiState) {
                    is WelcomeViewModel.WelcomeStep.StandardLayout -> {
                        showMainLayout(uiState.layoutRes)
                    }

                    is WelcomeViewModel.WelcomeStep.DownloadAllLayout -> {
                        showDownloadLayout(uiState.layoutRes)
                    }

                    // No welcome step to show: close with success
                    null -> {
                        setResult(Activity.RESULT_OK, Intent())
                        finish()
                    }
                }
            }
        }
    }

    private fun onContinueClicked(view: View) {
        continueToStart()
    }

    private fun onQrScanClicked(view: View) {
        openBarcodeScanner()
    }

    private fun onDownloadContinueClicked(view: View) {
        // Only the download layout holds this checkbox, which is why this handler is wired only in
        // showDownloadLayout.
        val downloadAllTours = findViewById<CheckBox>(R.id.download_all_tours_option).isChecked
        continueToStart(downloadAllTours)
    }

    private fun openBarcodeScanner() {
        startActivity(BarcodeCaptureActivity.createIntent(this))
    }

    /**
     * The default of false means the standard layout's continue button always resets the
     * download-all flag.
     */
    private fun continueToStart(
        downloadAllTours: Boolean = false
    ) {
        Logs.forest.logDebug("Is 'Download entire content' activated: $downloadAllTours")
        app.shouldDownloadAllTours = downloadAllTours
        startActivity(StartActivity.createIntent(this))
        // Finishing removes this screen, so going back from StartActivity does not return here.
        finish()
    }
}
