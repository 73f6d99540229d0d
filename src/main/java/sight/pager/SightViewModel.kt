/*
 * Holds the pager screen's sight list, selection and navigation flag, and answers per-sight
 * questions from SightsManager lookups and TourPreferences flags. The info prompts for 360
 * panoramas and videos show only when that media exists and the flag for that sight id is not yet
 * set. The selected tour is read once, when the model is built.
 */
package sight.pager

import androidx.lifecycle.ViewModel
import app.model.Sight
import app.model.Tour
import app.sight.SightsManager
import app.sight.TourPreferences
import app.tour.repository.TourRepository

class SightViewModel(
    private val sightsManager: SightsManager,
    private val settings: TourPreferences,
    tourRepository: TourRepository
) : ViewModel() {
    var sights: List<Sight> = arrayListOf()
    /**
     * -1 means nothing is selected; hasSelection accepts any index of 0 or more.
     */
    var selectedIndex = -1
    @JvmField
    var isNavigating = false
    /**
     * Fetched once at construction: the tour the user has selected, or null when there is none.
     */
    val currentTour: Tour? = tourRepository.getTourById(settings.getFixedTourId())

    fun shouldShowPanoramaInfo(sight: Sight): Boolean {
        return hasImage360(sight) && !settings.has360PanoramaInfoShown(sight.sightId)
    }

    fun shouldShowVideoInfo(sight: Sight): Boolean {
        return hasVideoInLanguage(sight) && !settings.hasShownVideoInfo(sight.sightId)
    }

    fun hasSelection(): Boolean {
        return -1 < selectedIndex
    }

    /**
     * The stored eye-menu onboarding flag that setEyeMenuOnboardingShown writes.
     */
    fun hasShownEyeMenuOnboarding(): Boolean {
        return settings.hasShownOnBoardingEyeMenu()
    }

    fun getRelatedSights(sight: Sight): ArrayList<Sight> {
        // A sight with no cluster, or a cluster with no sights, gives an empty list; otherwise the
        // caller gets a fresh copy it may change.
        sightsManager.getClusterForSight(sight)?.sights?.let {
            return ArrayList(it)
        }

        return arrayListOf()
    }

    fun hasImage360(sight: Sight): Boolean {
        return sight.image360 != null
    }

    fun hasAudioInLanguage(sight: Sight): Boolean {
        val language = sightsManager.resolveLanguage(sight)

        return sight.hasAudio(language)
    }

    fun hasVideoInLanguage(sight: Sight): Boolean {
        val language = sightsManager.resolveLanguage(sight)

        return sight.hasVideo(language)
    }

    fun setEyeMenuOnboardingShown(shown: Boolean) {
        settings.setOnBoardingEyeMenuShown(shown)
    }
}
