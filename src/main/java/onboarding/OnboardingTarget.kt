package onboarding

import android.view.View

/** What an onboarding hint points at: the view, the hint's text and its side of the view (a Gravity). */
class OnboardingTarget(val view: View?, val text: String, val gravity: Int)
