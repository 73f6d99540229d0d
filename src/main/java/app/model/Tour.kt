package app.model

import android.content.Context
import app.config.LocationTracker
import app.media.MediaCache
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

/**
 * A tour: its description from the API and the sights along it. Its distance to the user is
 * measured from the tour's start.
 *
 * Several names read one value, as the screens use them: id/tourId, title/name/displayName,
 * type/tourType, durationInMinutes/duration, tourKml/kmlData/route(), purchaseId as
 * sku/skuId/commercialInfo.
 */
class Tour(
    val id: Int,
    val title: String,
    val description: String,
    private val userName: String,
    val userPictureUrl: String?,
    val userId: Int,
    /** Bytes of the tour's media. */
    val fileSize: Int,
    /** Metres. */
    private val length: Int,
    val language: String,
    val type: TourType,
    private val purchaseId: String?,
    private val lastModified: Int,
    startLatitude: Double,
    startLongitude: Double,
    val thumbnailUrl: String,
    val locationName: String,
    val durationInMinutes: Int,
    val travelMode: TravelMode,
    val category: Int,
    val audioTransmitCodes: Map<String, Int>,
    val audioReceiveCodes: Map<String, Int>,
    val tourKml: String?,
    val sights: List<Sight>,
) : DistanceItem() {

    init {
        distanceLatitude = startLatitude
        distanceLongitude = startLongitude
    }

    enum class TourType {
        SELF_GUIDED_COMMERCIAL, SELF_GUIDED_FREE, WITH_GUIDE, GEOFENCING;

        companion object {
            /** The API's tourType number; an unknown one is a free self-guided tour. */
            fun fromValue(value: Int) = entries.getOrElse(value) { SELF_GUIDED_FREE }
        }
    }

    enum class TravelMode {
        BY_FOOT, BY_BIKE, BY_CAR, BY_WHEELCHAIR;

        companion object {
            /** The API's tourTravelMode number; an unknown one is on foot. */
            fun fromValue(value: Int) = entries.getOrElse(value) { BY_FOOT }
        }
    }

    val tourId get() = id
    val name get() = title
    val displayName get() = title
    val tourType get() = type
    val duration get() = durationInMinutes
    val kmlData get() = tourKml

    /** The stored route (KML, Base64), or null when the route has to be asked for. */
    fun route() = tourKml

    /** The tour's authors; none when the API names no user. */
    val authors: List<String> get() = listOfNotNull(userName.takeIf { it.isNotBlank() })

    val sku get() = purchaseId.orEmpty()
    val skuId get() = sku
    val commercialInfo get() = sku

    /** The key under which an image of this tour stays cached until the tour changes. */
    val thumbnailCacheKey: Any get() = "tour-$id-$lastModified"

    /** The order of the tour lists. */
    val sortOrder get() = id

    /** Tours have no enabled flag in the API; none counts as enabled. */
    val isEnabled get() = false

    val isGameTour get() = type == TourType.GEOFENCING

    fun isGameEnabled() = isGameTour

    /** A commercial tour can be started only when bought; the others always. */
    fun isStartable(owned: Boolean) = type != TourType.SELF_GUIDED_COMMERCIAL || owned

    fun isPurchased(owned: Boolean) = isStartable(owned)

    fun isOpenable() = sights.isNotEmpty()

    fun isInBounds(bounds: LatLngBounds) = bounds.contains(LatLng(distanceLatitude, distanceLongitude))

    fun getDistance(context: Context): String = LocationTracker.formatDistance(context, length)

    fun getDistanceString(context: Context) = getDistance(context)

    fun getDistanceToStart(context: Context): String = LocationTracker.formatDistance(context, distance)

    fun getDistanceToTourStartString(context: Context) = getDistanceToStart(context)

    /** The version of the tour's data: when it last changed. */
    fun getVersion() = lastModified

    /** The language the tour's media are downloaded in. */
    fun getDownloadTarget() = language

    /** The share of the tour's sights whose media are in the cache (1 when it has none). */
    fun getDownloadProgress(context: Context): Float =
        if (sights.isEmpty()) 1f
        else sights.count { MediaCache.isSightCached(context, it, language) }.toFloat() / sights.size

    fun isDownloaded(context: Context) = getDownloadProgress(context) == 1f

    /** The first sight whose media are not cached yet. */
    fun getNextSightToDownload(context: Context): Sight =
        sights.first { !MediaCache.isSightCached(context, it, language) }

    fun deleteDownload(context: Context) {
        sights.forEach { MediaCache.deleteSight(context, it.getSightId()) }
    }

    companion object {
        /** The tour categories, as numbered by the API (see TourCategory). */
        fun categoryIndices() = 0..31
    }
}
