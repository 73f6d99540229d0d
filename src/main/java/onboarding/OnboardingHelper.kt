package onboarding

import android.app.Activity
import android.widget.PopupWindow
import tooltip.OnboardingTooltip

/** Shows the one-time hints that explain a screen's controls. */
object OnboardingHelper {

    /**
     * Shows the hint at its target and returns it, or null when the target has no view or the
     * activity is finishing. onDismiss (may be null) is told when the hint closes.
     */
    @JvmStatic
    fun show(activity: Activity, target: OnboardingTarget, onDismiss: PopupWindow.OnDismissListener?): OnboardingTooltip? {
        val view = target.view ?: return null
        if (activity.isFinishing) return null
        return OnboardingTooltip(view, target.text, target.gravity).also {
            it.setOnDismissListener(onDismiss)
            it.show()
        }
    }
}
