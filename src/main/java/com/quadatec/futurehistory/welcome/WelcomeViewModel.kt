/*
 * Decides once, at construction, which welcome layout to show from build-flavor checks. It exposes
 * the result as a read-only StateFlow, where null means no welcome screen.
 */
package com.quadatec.futurehistory.welcome

import androidx.lifecycle.ViewModel
import com.quadatec.futurehistory.taunusstein.R
import app.config.BuildFlavor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class WelcomeViewModel : ViewModel() {

    sealed class WelcomeStep {
        /**
         * Each step is a singleton that exposes its own layout resource.
         */
        object StandardLayout : WelcomeStep() {
            val layoutRes: Int
                get() = R.layout.activity_welcome
        }

        object DownloadAllLayout : WelcomeStep() {
            val layoutRes: Int
                get() = R.layout.activity_welcome_download_all_tours
        }
    }

    private val _uiState = MutableStateFlow<WelcomeStep?>(null)
    val uiState = _uiState.asStateFlow()

    init {
        updateState()
    }

    private fun updateState() {
        // The order of checks matters: if both flavor checks are true, the standard layout wins
        // over the download-all layout.
        val newState = when {
            BuildFlavor.isStandardWelcomeEnabled() -> {
                WelcomeStep.StandardLayout
            }

            BuildFlavor.isDownloadAllToursWelcomeEnabled() -> {
                WelcomeStep.DownloadAllLayout
            }

            else -> {
                // Welcome page should not be shown
                null
            }
        }

        _uiState.value = newState
    }
}
