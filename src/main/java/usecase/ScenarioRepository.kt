package usecase

import tutorial.TutorialPreferences

/** Records that the user has been through the introduction tutorial. */
class ScenarioRepository(private val storageProvider: TutorialPreferences) {
    fun execute() {
        storageProvider.setHasFinishedMainTutorial(true)
    }
}
