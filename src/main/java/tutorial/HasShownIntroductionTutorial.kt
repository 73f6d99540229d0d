package tutorial

/** Tells whether the user has been through the introduction tutorial. */
class HasShownIntroductionTutorial(private val storageProvider: TutorialPreferences) {
    fun isShown(): Boolean = storageProvider.hasFinishedMainTutorial

    fun hasShown(): Boolean = isShown()
}
