/*
 * A rating prompt screen, plus companion logic that decides when to show it. Opening the screen
 * clears the dismissed flag, and leaving it by back or "no" sets the flag. Once set, showIfDue
 * returns early on every later call. "Yes" opens the Play Store without setting the flag.
 */
package com.quadatec.futurehistory.feedback

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import app.base.BaseToolbarActivity
import app.config.IntentHelper
import app.sight.TourPreferences

import com.quadatec.futurehistory.taunusstein.R
import com.google.android.material.button.MaterialButton

class AppRatingActivity : BaseToolbarActivity() {
    private fun markDismissed() {
        settings.isRemindCanceled = true
    }

    private fun clearDismissed() {
        settings.isRemindCanceled = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_rating)
        clearDismissed()

        findViewById<MaterialButton>(R.id.app_rating_yes_button).setOnClickListener { _ ->
            IntentHelper.openPlayStore(this)
        }

        findViewById<MaterialButton>(R.id.app_rating_no_button).setOnClickListener { _ ->
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        markDismissed()
        // The exit slides down to the bottom, mirroring the slide-in used by launchRating.
        overridePendingTransition(R.animator.activity_stay, R.animator.activity_slide_out_to_bottom)
    }

    companion object {
        /**
         * 259200 seconds is three days.
         */
        const val REMIND_DELAY = 259200L // seconds
        private fun launchRating(activity: Activity) {
            activity.startActivity(
                Intent(
                    activity,
                    AppRatingActivity::class.java
                )
            )
            activity.overridePendingTransition(
                R.animator.activity_slide_in_from_bottom,
                R.animator.activity_stay
            )
        }

        fun showIfDue(activity: Activity, settings: TourPreferences) {
            if (settings.isRemindCanceled)
                return
            if (settings.isRemindMode) {
                // Dividing milliseconds by 1000 gives seconds, the unit REMIND_DELAY uses.
                val time = System.currentTimeMillis() / 1000
                if (time - settings.getLastRemindTime() > REMIND_DELAY) {
                    launchRating(activity)
                }
            } else if (settings.getRatingCount() == 9) {
                settings.isRemindMode = true
                launchRating(activity)
            } else {
                settings.incrementRatingCount()
            }
        }
    }
}
