/*
 * Single shared store of tours that combines an HTTP transport, a local TourStore, and a raw JSON
 * copy of the tour list kept in preferences. A server fetch parses the response, writes each tour
 * and its sights locally, publishes the list through LiveData and then saves the raw JSON. When
 * the network fails, that saved JSON is parsed and written again, and the whole local store is
 * returned. Most public queries read straight from TourStore.
 */
package app.tour.repository

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.hotspot.TourMapper
import app.model.Tour
import app.network.HttpTransport
import app.network.Resource
import app.sight.ApiUrls
import app.sight.SightsManager
import app.sight.TourPreferences
import com.google.android.gms.maps.model.LatLngBounds
import org.json.JSONArray
import tours.store.TourStore

class TourRepository private constructor(
    private val tourApiService: HttpTransport, // internet
    private val tourDao: TourStore, // database
    private val tourDataMapper: TourMapper,
    private val appSettings: TourPreferences,
    private val sightsManager: SightsManager,
) {
    // ---------- companion ----------
    companion object {
        // volatile -> writes are visible to all threads
        @Volatile private var INSTANCE: TourRepository? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second null check inside the lock stops two threads from both building one. The
         * arguments matter only on the first successful call; later calls ignore them.
         */
        fun getOrCreate(
            tourApiService: HttpTransport,
            tourDao: TourStore,
            tourDataMapper: TourMapper,
            appSettings: TourPreferences,
            sightsManager: SightsManager,
        ): TourRepository =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: TourRepository(
                    tourApiService,
                    tourDao,
                    tourDataMapper,
                    appSettings,
                    sightsManager
                ).also { INSTANCE = it }
            }
    }

    // ---------- parsing helpers ----------

    private fun readCachedTours(): List<Tour> {
        // Stays empty when there is no usable cached JSON, so callers treat an empty result as
        // having no cache.
        var freshCachedTours: List<Tour> = mutableListOf()

        val tourListUrl = ApiUrls.tourListUrl()
        val cacheUntilMs = Long.MAX_VALUE
        val toursCachedJson = appSettings.getCacheIfFresh(tourListUrl, cacheUntilMs) // cache on disk

        if (toursCachedJson != null && toursCachedJson.isNotBlank()) {
            // The cached JSON is written into the store first, and the result is then read back
            // from the store, so it holds every stored tour and not only the parsed ones.
            cacheTours(parseTours(JSONArray(toursCachedJson)))
            freshCachedTours = tourDao.getAllTours()
        }

        return freshCachedTours
    }

    private fun cacheTours(tours: List<Tour>) {
        for (tour in tours) {
            // Each tour goes through cacheTour, so its sights are registered as well as the tour
            // itself.
            cacheTour(tour)
        }
    }

    // build one Tour from each JSON item of the array
    private fun parseTours(arr: JSONArray): List<Tour> {
        val tours = mutableListOf<Tour>()
        for (i in 0 until arr.length()) {
            // Builds one Tour for each index from 0 to length minus 1, keeping array order.
            tours += tourDataMapper.map(arr.optJSONObject(i))
        }
        return tours
    }

    // ---------- helpers ----------

    private fun findFirstTour(language: String?): Tour? {
        // A null argument falls back to the saved language setting.
        val language = language ?: appSettings.getLanguage()
        val langTours = tourDao.getToursByLanguage(language)
        return if (langTours.isNotEmpty()) langTours[0] else null
    }

    // ---------- business logic ----------
    private fun hasAtMostOneTour(): Boolean {
        // Counts only the tours in the current language, not all stored tours.
        return tourDao.getToursByLanguage(appSettings.getLanguage()).size <= 1
    }

    /**
     * The returned LiveData starts empty and gets one Resource when the request ends: Success,
     * Error, or NoNetwork carrying whatever the disk cache holds. Setting value must happen on
     * the main thread, so the callbacks are expected to run there.
     */
    private fun fetchToursFromServer(): LiveData<Resource<List<Tour>>> {
        val toursLiveData = MutableLiveData<Resource<List<Tour>>>()
        // Returns at once with an empty LiveData; exactly one of the three callbacks below later
        // fills it.
        tourApiService.fetch(object : HttpTransport.Callback {
            override fun onSuccess(response: JSONArray) {
                // cache to db
                val tours = parseTours(response)
                // The tours are stored before they are published, so observers that query the
                // store see them.
                cacheTours(tours)
                toursLiveData.value = Resource.Success(tours)
                // disk
                val cacheUrl = ApiUrls.tourListUrl()
                // The raw response is saved under the tour list URL, and readCachedTours reads it
                // back under that key.
                appSettings.saveCache(cacheUrl, response.toString())
            }

            override fun onError(message: String) {
                toursLiveData.value = Resource.Error(message)
            }

            override fun onNetworkError(url: String) {
                // This can be an empty list when nothing was saved, so NoNetwork may carry no
                // tours.
                val cache: List<Tour> = readCachedTours()
                toursLiveData.value = Resource.NoNetwork(
                    message = "Network error: failed loading tours from server.",
                    data = cache,
                )
            }
        })
        return toursLiveData
    }

    fun cacheTour(tour: Tour) {
        // If locationTracker is null, the distance update is skipped and the tour is still stored.
        sightsManager.locationTracker?.updateDistance(tour)
        tourDao.addTour(tour)
        for (sight in tour.sights) {
            sightsManager.addSight(sight)
        }
    }

    // fallback tour
    fun getTourOrDefault(language: String? = null): Tour =
        findFirstTour(language) ?: getAllTours()[0]

    fun getTourById(id: Int): Tour? =
        tourDao.getTour(id)

    /**
     * Example: if sight 7 appears in tours 1 and 3, the result is [1, 3].
     */
    fun getTourIdsForSight(sightId: Int): List<Int> {
        val tours = getAllTours()
        val toursWithSight = tours
            .filter { tour -> tour.sights.any { it.sightId == sightId }}
        return toursWithSight
            .map { tour -> tour.id }
    }

    fun getAllTours(): List<Tour> =
        tourDao.getAllTours()

    fun getToursByIds(tourIds: List<Int>): List<Tour> =
        tourDao.getToursByIds(tourIds)

    fun getToursByCategory(tourCategoryId: Int): List<Tour> =
        tourDao.getAllTours().filter { it.category == tourCategoryId }

    fun getToursForContext(context: Context): List<Tour> =
        tourDao.getDownloadedTours(context)

    /**
     * isPurchased gets whether the tour's sku is among the given skus, and only tours for which it
     * returns true are kept.
     */
    fun getPurchasedTours(purchasedSkus: List<String>): List<Tour> =
        tourDao.getAllTours().filter { tour ->
            tour.isPurchased(tour.sku in purchasedSkus)
        }

    fun getStoredTours(): List<Tour> =
        tourDao.getSortedTours()

    fun getToursInBounds(bounds: LatLngBounds): List<Tour> =
        tourDao.getToursWithinBounds(bounds)

    /**
     * This issues the same store query as getToursInBounds, so both return the same tours.
     */
    fun getToursNearBounds(bounds: LatLngBounds): List<Tour> =
        tourDao.getToursWithinBounds(bounds)

    fun hasToursAvailable(): Boolean {
        val size = getAllTours().size
        // With 0 tours the result is false and with 1 it is true. With more, it is true only when
        // the current language has at most one tour; for example, 3 tours with 2 in that language
        // gives false.
        return when (size) {
            0 -> false
            1 -> true
            else -> hasAtMostOneTour()
        }
    }

    /**
     * fromServer true always fetches. Otherwise the disk cache is tried first, and a network fetch
     * happens only when that cache yields no tours. Setting value directly requires this to be
     * called on the main thread.
     */
    fun getToursLiveData(fromServer: Boolean = false): LiveData<Resource<List<Tour>>> {
        // This object is used only on the cached branch; both fetch branches return the LiveData
        // made by fetchToursFromServer.
        val toursLiveData = MutableLiveData<Resource<List<Tour>>>()
        if (fromServer) {
            return fetchToursFromServer()
        } else {
            // read cached data
            val cachedTours = readCachedTours()
            if (cachedTours.isEmpty()) {
                return fetchToursFromServer()
            } else {
                toursLiveData.value = Resource.Success(cachedTours)
                return toursLiveData
            }
        }
    }
}
