/*
 * Holds tours in memory keyed by tourId and answers each query by scanning every stored tour in
 * sortOrder. Each public query delegates to a private helper that combines function objects for
 * enabled state, map bounds, language, download progress and id. A tour is only seen by queries
 * after addTour, and a later tour with the same tourId replaces the earlier one. The queries never
 * change the map.
 */
package tours.store

import android.content.Context

import app.model.Tour
import app.model.Tour.TourType.SELF_GUIDED_COMMERCIAL
import app.model.Tour.TourType.SELF_GUIDED_FREE
import app.model.Tour.TourType.WITH_GUIDE

import com.google.android.gms.maps.model.LatLngBounds

/**
 * Concrete in-memory TourStore implementation
 */
class TourCache : TourStore {
    /**
     * Keyed by tourId, so getTour returns null for any id never added.
     */
    private val tours = HashMap<Int, Tour>()

    /**
     * These fields hold the private function objects below, so the helpers call each filter like a
     * plain function.
     */
    private val idFilter : (Tour, Int) -> Boolean = TourIdFilter
    private var enabledFilter : (Tour) -> Boolean = TourEnabledFilter
    private var boundsFilter : (Tour, LatLngBounds) -> Boolean = TourBoundsFilter
    private var languageFilter : (Tour, String?) -> Boolean = TourLanguageFilter
    private var downloadedFilter : (Tour, Context) -> Boolean = TourDownloadedFilter

    override fun getTour(id: Int) = tours[id]

    /**
     * Looks up ids in the given order, skipping ids with no stored tour; duplicates repeat, so [3,
     * 9, 3] with only 3 stored yields tour 3 twice.
     */
    override fun getToursByIds(ids: List<Int>): List<Tour> {
        val tours = mutableListOf<Tour>()
        ids.forEach { id ->
            getTour(id)?.let { tours.add(it) }
        }

        return tours
    }

    override fun addTour(tour: Tour) {
        tours[tour.tourId] = tour
    }

    /**
     * Sorts a fresh snapshot of the values on each call; the sort is stable, so tours with equal
     * sortOrder keep the map's iteration order.
     */
    override fun getAllTours() = tours.values.sortedWith(TourSortComparator)

    override fun getSortedTours() = getSortedList()
    override fun getToursByLanguage(language: String) = filterToursByLanguage(language)

    override fun getToursOutOfBounds(bounds: LatLngBounds, language: String?) =
        filterToursOutOfBounds(bounds, language)

    override fun getToursWithinBounds(bounds: LatLngBounds, language: String?) =
        filterToursWithinBounds(bounds, language)


    override fun getDownloadedTours(context: Context, language: String?) = filterDownloadedTours(context, language)

    override fun getToursById(id: Int) = filterToursById(id)

    private object TourEnabledFilter : (Tour) -> Boolean {
        override fun invoke(tour: Tour) = tour.isEnabled
    }

    private object TourBoundsFilter : (Tour, LatLngBounds) -> Boolean {
        override fun invoke(tour: Tour, bounds: LatLngBounds) = tour.isInBounds(bounds)
    }

    private object TourLanguageFilter : (Tour, String?) -> Boolean {
        /**
         * A null language matches every tour; otherwise the strings must be exactly equal, so "de"
         * does not match "DE".
         */
        override fun invoke(tour: Tour, language: String?): Boolean {
            language?.let {
                return it == tour.language
            }
            return true
        }
    }

    private object TourDownloadedFilter : (Tour, Context) -> Boolean {
        override fun invoke(tour: Tour, context: Context): Boolean {
            // Only a progress of exactly 1.0f counts as downloaded; 0.99f does not.
            return tour.getDownloadProgress(context) == 1.0f
        }
    }

    private object TourIdFilter : (Tour, Int) -> Boolean {
        override fun invoke(tour: Tour, id: Int): Boolean {
            return matchesId(tour, id)
        }
        /**
         * Compares the id property, which is read separately from the tourId used as the map key.
         */
        private fun matchesId(tour: Tour, id: Int) = tour.id == id
    }

    /**
     * Builds three groups in the order self-guided commercial, with guide, self-guided free, each
     * keeping the sortOrder from getAllTours; a tour whose type is none of these three is left
     * out.
     */
    private fun getSortedList(): List<Tour> {
        val sortedTours = mutableListOf<Tour>()
        val withGuideTours = mutableListOf<Tour>()
        val selfGuidedCommercialTours = mutableListOf<Tour>()
        val selfGuidedFreeTours = mutableListOf<Tour>()

        getAllTours().forEach {
            if (SELF_GUIDED_COMMERCIAL == it.type)
                selfGuidedCommercialTours.add(it)
            if (WITH_GUIDE == it.type)
                withGuideTours.add(it)
            if (SELF_GUIDED_FREE == it.type)
                selfGuidedFreeTours.add(it)
        }
        sortedTours.addAll(selfGuidedCommercialTours)
        sortedTours.addAll(withGuideTours)
        sortedTours.addAll(selfGuidedFreeTours)
        return sortedTours
    }

    /**
     * A tour is kept only when it passes both the language filter and the download filter.
     */
    private fun filterDownloadedTours(context: Context, language: String?): List<Tour> {
        val downloadedTours = mutableListOf<Tour>()
        getAllTours().forEach { tour ->
            if (languageFilter(tour, language) && downloadedFilter(tour, context))
                downloadedTours.add(tour)
        }
        return downloadedTours
    }

    private fun filterToursByLanguage(language : String): List<Tour> {
        return getAllTours().fold(mutableListOf()) { acc, tour ->
            if (languageFilter(tour, language)) acc.add(tour)
            acc
        }
    }

    /**
     * Return all disabled [Tour] instances for this store which are not within the provided bounds
     */
    private fun filterToursOutOfBounds(bounds: LatLngBounds, language: String?): List<Tour> {
        val boundedTours = mutableListOf<Tour>()
        getAllTours().forEach { tour ->
            if (!enabledFilter(tour) && !boundsFilter(tour, bounds) && languageFilter(tour, language)) {
                boundedTours.add(tour)
            }
        }
        return boundedTours
    }

    /**
     * Scans all tours instead of looking up the map, because the match is on id, not on the tourId
     * key; several tours can match.
     */
    private fun filterToursById(id : Int): List<Tour> {
        val filteredTours = mutableListOf<Tour>()
        getAllTours().forEach { tour ->
            if (idFilter(tour, id))
                filteredTours.add(tour)
        }
        return filteredTours
    }

    /**
     * Return all disabled [Tour] instances for this store which are within the provided bounds
     */
    private fun filterToursWithinBounds(bounds: LatLngBounds, language: String?): List<Tour> {
        val boundedTours = mutableListOf<Tour>()

        getAllTours().forEach { tour ->
            if (!enabledFilter(tour) && boundsFilter(tour, bounds) && languageFilter(tour, language)) {
                boundedTours.add(tour)
            }
        }

        return boundedTours
    }

    object TourSortComparator : Comparator<Tour> {
        override fun compare(o1: Tour?, o2: Tour?): Int {
            // compareValues ranks null below any value, so a null tour sorts first.
            return compareValues(o1?.sortOrder, o2?.sortOrder)
        }
    }
}
