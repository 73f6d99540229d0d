/*
 * Decides the first real screen at launch. If the introduction tutorial has already been shown, it
 * starts StartActivity; otherwise it starts the tutorial in the no-deeplink scenario. It then
 * finishes itself.
 */
package com.quadatec.futurehistory.start

import android.os.Bundle
import app.base.BaseToolbarActivity
import app.di.DependencyFactory
import tutorial.HasShownIntroductionTutorial
import com.quadatec.futurehistory.taunusstein.R
import com.quadatec.futurehistory.tutorial.IntroductionTutorialActivity
import tutorial.ScenarioType

class SplashScreenActivity : BaseToolbarActivity() {

    private lateinit var hasShownIntroductionTutorial: HasShownIntroductionTutorial

    private fun navigateNext() {
        val nextIntent = if (hasShownIntroductionTutorial.hasShown()) {
            StartActivity.createIntent(this)
        } else {
            IntroductionTutorialActivity.createIntent(this, ScenarioType.WITHOUT_DEEPLINK)
        }
        startActivity(nextIntent)
        // Finished so that the tutorial becomes the task root and opens the welcome screen.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)

        // The tutorial flag must be built before navigateNext, which reads it straight away.
        hasShownIntroductionTutorial = HasShownIntroductionTutorial(DependencyFactory.createTutorialPreferences(this))
        navigateNext()
    }
}
