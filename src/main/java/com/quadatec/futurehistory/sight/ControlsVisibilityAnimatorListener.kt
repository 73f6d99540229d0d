/*
 * Hides the video player's toolbar once its fade-out animation ends, so a toolbar with zero alpha
 * no longer takes up layout space or touches.
 */
package com.quadatec.futurehistory.sight

import android.animation.Animator
import android.view.View

internal class ControlsVisibilityAnimatorListener(private val activity: VideoPlayerActivity) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {

    }

    override fun onAnimationEnd(animation: Animator) {
        VideoPlayerActivity.findToolbar(activity)?.visibility = View.GONE
    }

    override fun onAnimationCancel(animation: Animator) {

    }

    override fun onAnimationRepeat(animation: Animator) {

    }
}
