package tours.store

import android.content.Context

import app.model.Tour

import com.google.android.gms.maps.model.LatLngBounds

/**
 * Implementations of this class provide a source for tours to the application.
 */
interface TourStore {
    fun getTour(id: Int): Tour?
    fun getToursByIds(ids: List<Int>): List<Tour>
    fun addTour(tour: Tour)
    fun getAllTours(): List<Tour>
    fun getSortedTours(): List<Tour>
    fun getToursByLanguage(language: String): List<Tour>
    fun getToursOutOfBounds(bounds: LatLngBounds, language: String? = null): List<Tour>
    fun getToursWithinBounds(bounds: LatLngBounds, language: String? = null): List<Tour>

    /**
     * Get a set of tours from this source which match the given [id].
     */
    fun getToursById(id : Int): List<Tour>

    /**
     * Language defaults to null on these queries; TourCache then applies no language filter.
     */
    fun getDownloadedTours(context: Context, language: String? = null): List<Tour>
}
