/*
 * Holds tour data for the tour screens. loadTours publishes Loading, then waits for the
 * repository's first LiveData emission, rebuilds three plain lists (geofencing, nearby, all) from
 * the repository and the user's stored bounds, forwards that emission and detaches the source. The
 * lists are filled only inside that callback, so they stay empty or stale until toursLiveData
 * receives the value. The other methods are direct repository lookups, plus a consent check for
 * game tours that combines a flavor switch, a stored per-tour consent and a finished-game flow.
 */
package app.tour

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData

import com.google.android.gms.maps.model.LatLngBounds

import app.network.Resource
import app.model.Tour
import app.model.TourCategory
import app.sight.TourPreferences
import app.tour.geofence2.UnlockedTours
import app.tour.repository.TourRepository
import zentavan.FlavorHolder
import zentavan.HasFinishedGame
import zentavan.SightChecker
import zentavan.SightMarkerUnvisited

import kotlinx.coroutines.flow.first

class TourViewModel(
    private val tourRepository: TourRepository,
    private val settings: TourPreferences,
    unlockedGeofencingTours: UnlockedTours,
    val setGameConsentGranted: SightMarkerUnvisited,
    private val isGameConsentGranted: SightChecker,
    private val hasFinishedGame: HasFinishedGame,
    private val isGameFeatureAvailable: FlavorHolder = FlavorHolder(),
    var currentTourId: Int = -1,
) : ViewModel() {

    /**
     * Public and mutable, but loadTours clears and refills it, so entries added from outside are
     * lost on the next load.
     */
    val geofencingTours: MutableList<Tour> = mutableListOf()

    val nearbyTours: MutableList<Tour> = mutableListOf()

    val allTours: MutableList<Tour> = mutableListOf()

    /**
     * asLiveData collects the flow only while this LiveData has active observers.
     */
    val unlockedTourIds: LiveData<List<Int>> = unlockedGeofencingTours.getUnlockedTourIds().asLiveData()

    private val toursState = MediatorLiveData<Resource<List<Tour>>>()

    val toursLiveData: LiveData<Resource<List<Tour>>> = toursState

    val currentTour: Tour
        get() = tourRepository.getTourOrDefault()

    private fun addGeofencingTours(bounds: LatLngBounds?) {
        // Null bounds yields an empty list, so with no stored user bounds no geofencing tours are
        // added, unlike loadNearbyTours, which falls back to all tours.
        val listTours = bounds?.let { tourRepository.getToursNearBounds(it) }.orEmpty()
        geofencingTours.addAll(listTours)
    }

    private fun loadAllTours() {
        val listTours = tourRepository.getStoredTours()
        allTours.addAll(listTours)
    }

    /**
     * Get the tours in bounds, or all tours when no bounds are given, to populate [nearbyTours]
     *
     * @param bounds Bounds of the tours
     */
    private fun loadNearbyTours(bounds: LatLngBounds?) {
        val listTours =
            if (bounds != null) {
                tourRepository.getToursInBounds(bounds)
            } else {
                tourRepository.getAllTours()
            }
        nearbyTours.addAll(listTours)
    }

    /**
     * Get all tours of the given category
     */
    private fun loadCategoryTours(categoryId: Int): List<Tour> {
        return tourRepository.getToursByCategory(categoryId)
    }

    private fun isGameTourAvailable(tour: Tour) = isGameFeatureAvailable.isEnabled() && tour.isGameTour

    /**
     * Game Tour is available for the tour
     * and User has not granted the game consent for this specific tour AND
     * User has not finished the game for this specific tour
     */
    suspend fun shouldShowPlayTourConsent(tour: Tour) =
        (
            isGameTourAvailable(tour) &&
                !isGameConsentGranted.isGranted(tour.id) &&
                !hasFinishedGame.hasFinished(tour.id).first()
        )

    /**
     * Returns only categories that contain at least one tour
     */
    fun getTourCategories(): List<TourCategory> =
        sequence {
            // Each index triggers its own repository query; empty categories are dropped and the
            // rest keep index order before toList materializes them.
            val rangeTours = Tour.categoryIndices()
            for (categoryId in rangeTours) {
                loadCategoryTours(categoryId).takeIf { it.isNotEmpty() }?.let { categoryTours ->
                    val tourCategory = TourCategory(categoryId, categoryTours)
                    yield(tourCategory)
                }
            }
        }.toList()

    fun getTourById(id: Int): Tour? {
        return tourRepository.getTourById(id)
    }

    fun getToursByIds(tourIds: List<Int>): List<Tour> {
        return tourRepository.getToursByIds(tourIds)
    }

    fun getToursForContext(context: Context): List<Tour> {
        return tourRepository.getToursForContext(context)
    }

    fun hasUnlockedTours(): Boolean {
        return tourRepository.hasToursAvailable()
    }

    /**
     * -1 means no tour, matching the constructor default of currentTourId.
     */
    val hasCurrentTour: Boolean
        get() = currentTourId != -1

    fun loadTours() {
        toursState.value = Resource.Loading()
        val source = tourRepository.getToursLiveData()
        // The observer runs on the first emission and then removes the source, so each loadTours
        // call consumes one repository value.
        toursState.addSource(source) { tours ->
            listOf(geofencingTours, nearbyTours, allTours).forEach { it.clear() }
            // Both calls read settings.userBounds when the emission arrives, not when loadTours
            // was called.
            addGeofencingTours(settings.userBounds)
            loadNearbyTours(settings.userBounds)
            // The three lists are cleared above, so a repeated load replaces their entries.
            loadAllTours()
            // Lists are refilled before the value is published, so observers of toursLiveData see
            // them already populated.
            toursState.value = tours
            toursState.removeSource(source)
        }
    }
}
