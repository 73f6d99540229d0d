/*
 * Shows the game-finished screen for one tour and, on creation, asks a RevokeConsentViewModel
 * built for that tour to revoke. The tour id travels in the intent extra set by createIntent.
 * onCreate reads that id, builds the view model through DependencyFactory, inflates the layout and
 * toolbar, and then calls revoke.
 */
package com.quadatec.futurehistory.geofencing.game.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import app.base.BaseToolbarActivity
import app.di.DependencyFactory
import com.quadatec.futurehistory.taunusstein.R
import gameoverview.RevokeConsentViewModel

class GameFinishedActivity : BaseToolbarActivity() {

    private lateinit var viewModel: RevokeConsentViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the activity was started without the extra, -1 is passed to the view model factory as
        // the tour id.
        val tourId = intent.getIntExtra(EXTRA_TOUR_ID, -1)
        viewModel = ViewModelProvider(this, DependencyFactory.createRevokeConsentViewModelFactory(this, tourId))[RevokeConsentViewModel::class.java]
        setContentView(R.layout.activity_game_finished)
        findAndSetupToolbar()

        viewModel.revoke(this)
    }

    companion object {
        private const val EXTRA_TOUR_ID = "tourId"

        fun createIntent(packageContext: Context, tourId: Int): Intent {
            return Intent(packageContext, GameFinishedActivity::class.java).apply {
                putExtra(EXTRA_TOUR_ID, tourId)
            }
        }
    }
}
