/*
 * Builds a TutorialViewModel from the repository and content given at construction, whatever class
 * is requested.
 */
package tutorial

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import usecase.ScenarioRepository

class TutorialViewModelFactory(
        private val setHasShownIntroductionTutorialUseCase: ScenarioRepository,
        private val scenario: TutorialContent
) : ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Erasure makes this cast unchecked, so requesting another class fails only where the
        // caller uses the result.
        @Suppress("UNCHECKED_CAST")
        return TutorialViewModel(setHasShownIntroductionTutorialUseCase, scenario) as T
    }
}
