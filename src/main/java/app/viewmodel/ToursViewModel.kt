/*
 * Holds the selected tour and the sight sort order as LiveData, and wraps repository, sight and
 * flag lookups for tour screens. The setters write only when the value changes, so observers are
 * not notified twice for the same value.
 */
package app.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.config.BuildFlavor
import app.model.Sight
import app.model.Tour
import app.sight.SightComparator
import app.sight.SightsManager
import app.tour.repository.TourRepository
import zentavan.FlavorHolder
import zentavan.SightMarkerUnvisited
import sights.usecase.FlagReader
import sights.usecase.FlagWriter
import sights.usecase.SightsSource

internal open class ToursViewModel(
    private val tourRepository: TourRepository,
    private val sightsManager: SightsManager,
    private val hasShownTourList: FlagReader,
    private val setHasShownTourList: FlagWriter,
    private val getVisibleOnMapSights: SightsSource,
    private val isGameFeatureAvailable: FlavorHolder,
    internal val setGameConsentGranted: SightMarkerUnvisited
) : ViewModel() {

    /**
     * Starts with no tour selected, so getSelectedTourId returns -1 until setSelectedTour is
     * called.
     */
    private val selectedTourData = MutableLiveData<Tour?>()
    /**
     * Sorting defaults to DISTANCE before any call to setOrderBy.
     */
    private var orderByData = MutableLiveData<SightComparator.SortOrder?>(SightComparator.SortOrder.DISTANCE)

    val selectedTour = selectedTourData as LiveData<Tour?>
    val orderBy: LiveData<SightComparator.SortOrder?>
        get() = orderByData
    /**
     * -1 is the no-selection value that hasSelectedTour checks against.
     */
    fun getSelectedTourId(): Int = selectedTour.value?.id ?: -1

    /**
     * Returns null for an unknown id. Otherwise the list is the sight's cluster, or just the sight
     * itself when it has no cluster.
     */
    fun findSightDeeplink(sightId: Int): SightDeeplink? {
        val targetSight = sightsManager.getSightById(sightId)
        if (targetSight != null) {
            val targetCluster = sightsManager.getClusterForSight(targetSight)
            var siblings = targetCluster?.sights
            if (siblings == null) {
                siblings = listOf(targetSight)
            }
            var index = 0
            // Matches by sightId, not by object equality. Example: for cluster ids [4, 7, 9] and
            // target 7 the loop breaks at index 1. If the target were missing from the list, index
            // would reach 3, the list size.
            for (sibling in siblings) {
                if (targetSight.sightId == sibling.sightId) {
                    break
                }
                index++
            }
            // Position is -1 when the sight is not part of the list
            if (index == siblings.size) {
                index = -1
            }
            return SightDeeplink(siblings, index)
        }
        return null
    }

    /**
     * @return [Tour] or null if tour with given ID is unavailable.
     */
    fun getTour(id: Int): Tour? {
        return tourRepository.getTourById(id)
    }

    fun loadCurrentTour(): Tour? {
        return tourRepository.getTourOrDefault()
    }

    fun getVisibleOnMapSightList(): List<Sight> = getVisibleOnMapSights()

    /**
     * Returns true only if the game feature is available and the game is enabled for the tour.
     */
    fun isTourGameEnabled(tour: Tour): Boolean {
        return isGameFeatureAvailable.isEnabled() && tour.isGameEnabled()
    }

    fun hasAnyTour(): Boolean {
        return tourRepository.hasToursAvailable()
    }

    fun hasSelectedTour(): Boolean {
        return getSelectedTourId() != -1
    }

    fun setSelectedTour(tour: Tour?) {
        // Compares with equals. MutableLiveData's value setter must run on the main thread.
        if (tour != selectedTour.value) {
            selectedTourData.value = tour
        }
    }

    fun setOrderBy(orderBy: SightComparator.SortOrder) {
        if (orderBy != this.orderBy.value) {
            orderByData.value = orderBy
        }
    }

    /**
     * The flag is set on the first call in every build. Only game builds can return true, and only
     * on that first call. A first call in a non-game build returns false and sets the flag anyway.
     */
    fun markTourListShownIfFirst(): Boolean {
        val hadShownBefore = hasShownTourList.isFlagSet()
        if (!hadShownBefore) {
            setHasShownTourList.setFlag()
        }
        return BuildFlavor.isGameBuild() && !hadShownBefore
    }
}
