/*
 * Exposes tutorial content to the screen and forwards completion to the injected repository's
 * execute.
 */
package tutorial

import androidx.lifecycle.ViewModel

import usecase.ScenarioRepository

class TutorialViewModel(
        private val setHasShownIntroductionTutorial: ScenarioRepository,
        val scenario: TutorialContent
) : ViewModel() {

    /**
     * The image count is computed once at construction, and getImageCount recycles its temporary
     * TypedArray.
     */
    val imageCount = scenario.getImageCount()
    val scenarioType = scenario.scenarioType

    fun completeTutorial() {
        setHasShownIntroductionTutorial.execute()
    }
}
