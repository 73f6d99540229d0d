package app.model

import android.content.Context
import android.net.Uri

import com.quadatec.futurehistory.taunusstein.R

import app.config.BuildFlavor
import app.media.MediaCache
import app.sight.SightsManager

import java.io.File

import kotlin.math.abs

/**
 * Model class for stops.
 *
 * @property sightId Int unique ID of this sight
 * @property sourceLanguage String
 * @property titles Map<String, String> the titles for each language
 * @property teasers Map<String, String> the teasers for each language
 * @property texts Map<String, String> the descriptions for each language
 * @property audioUrls Map<String, String> audio urls for each language.
 * @property published Boolean flag, is this sight published on server
 * @property image360 Image360? 360 Image data or null if sight does not have any
 * @property thumbnail String?
 * @property year Int the Sight's publication year
 * @property userName String the name of the user who captured the sight.
 */
open class Sight(
        @JvmField val sightId: Int,
        private val sourceLanguage: String,

        private val localizations: List<String>,

        private val titles: Map<String, String>,
        private val teasers: Map<String, String>,
        private val texts: Map<String, String>,
        private val audioUrls: Map<String,String>,
        private val videoUrls: Map<String,String>,

        val published:Boolean,
        @JvmField val credits: String?,
        val featured:Boolean,
        @JvmField val latitude: Double,
        @JvmField val longitude: Double,
        val radius: Double,
        private val zoom: Double,
        val enabled:Boolean,
        val showYear:Boolean,
        val premium:Boolean,
        @JvmField val baseImage: ImageVO,
        private val overlayImage: ImageVO?,
        @JvmField val image360: Image360?,
        @JvmField val thumbnail: String?,
        private val year: Int,
        private val userName: String,
        private val tourSkus:List<String>,

        private val categories: List<Int>,
        private val tags: List<Int>,

        private val sortOrder: Int,
        @JvmField val rank: Int): DistanceItem() {
    /**
     * Seeds the inherited distance fields from the constructor coordinates. They are set only
     * here, and getLatitude and getLongitude return the constructor values, not these fields.
     */
    init {
        distanceLatitude = latitude

        distanceLongitude = longitude
    }

    /**
     * Is offline available
     */
    var offline = false

    /**
     * Is already cached
     */
    var cached = false

    /** Pre-computed years of the base and overlay images.*/
    private val baseImageYear: Int = baseImage.year
    /**
     * The value is 0 when there is no overlay, which formatYear renders as "0". Callers cannot
     * tell a missing overlay from a real year 0.
     */
    private val overlayYear: Int = overlayImage?.year ?: 0

    /**
     * Loads the thumbnail from the cached file (or its remote version if not yet cached).
     *
     * @param context Context used to determine the location of the app's cache directory.
     * @return Any? the URI of the thumbnail image or null if this sight lacks one
     */
    fun loadThumbnail(context: Context):Any? = if(hasThumbnail()) MediaCache.resolveSource(context,
            sightId,thumbnail!!,"thumbnail") else null

    /**
     * Returns the sight title in the specified language. If no title exists for the language the
     * German title is returned. If no German does exist the empty string is returned
     *
     * @param language String language code ("en","de","fr"...)
     * @return String title in the requested language
     */
    fun getTitle(language:String):String = lookupLocalized(titles,language)

    /**
     * Returns the sight title suffixed by the Sight's creation date in brackets
     *
     * Example: Henkerhaus (1597)
     *
     * @param context Context
     * @param language String current language code ("en","de","fr"...)
     * @return String the title in the specified language with the supplied sight's creation date
     */
    fun getTitleWithYear(context: Context,language: String):String{
        // getTitle falls back to the German title and then to "". This can return a German title
        // or an empty string even when hasTitle(language) is false, because hasTitle checks only
        // the exact key.
        var title = getTitle(language)

        // formatYear renders a negative year through year_before_christ with its absolute value,
        // so -50 is formatted with 50 and 1597 stays "1597".
        val yearAsString = getImageYearString(context)

        // The year is appended only when the sight enables it and the build is not lite. Otherwise
        // the plain localized title is returned unchanged.
        if(showYear && !BuildFlavor.isLite) {
            title = context.getString(R.string.sight_title_with_year, title, yearAsString)
        }
        return title
    }

    /**
     * Returns the sight title suffixed by the Sight's creation date in brackets
     *
     * Example: Henkerhaus (1597)
     *
     * @param context Context
     * @param sightsManager SightsManager
     * @return String the title in the current user's language with the supplied sight's creation date
     */
    fun getDisplayTitle(context: Context,sightsManager: SightsManager):String{
        // The language is chosen by sightsManager for this sight; the formatting rules are those
        // of getTitleWithYear.
        val language = sightsManager.resolveLanguage(this)
        return getTitleWithYear(context,language)
    }

    /**
     * Returns the list passed to the constructor.
     */
    fun getTourSkus():List<String> = tourSkus
    fun getUserName() = userName

    /**
     * Finds the sight's text for the supplied language code. If it can't be found this method
     * defaults to German. If that one can't be found, empty strings are returned
     *
     * @param map Map<String, String> map with language codes as keys and the sight's localized texts
     * as values
     * @param language String currently active app language (language code)
     * @return String the sight's text in the active language, the default language (DE) or nothing
     */
    private fun lookupLocalized(map:Map<String, String>, language:String):String = map[language] ?:
    map["de"] ?: ""

    /**
     * Returns the local path to the video file for the supplied language code, derived from the
     * video's remote path. If all fails, the remote path is returned.
     *
     * @param language String currently-active language (a language code)
     * @param context Context
     * @return Uri the local path to the downloaded video file for the specified language. If no
     * local video file exists for this language, the video's remote path is returned instead. If that
     * does not exist either it returns null
     */
    fun getVideoUri(language: String,context: Context)
            = if(!hasVideo(language)) null
    else{
        // hasVideo already required a non-empty entry for this exact language, so the German
        // fallback in getVideoUrl is never reached in this branch.
        val videoFile = MediaCache.getVideoFileName(language)
        val localPath = MediaCache.getFilePath(context,sightId,videoFile)
        val localFile = File(localPath)
        // A downloaded file takes precedence; otherwise the remote URL for this language is used.
        if(localFile.exists()) Uri.fromFile(localFile)
        else Uri.parse(getVideoUrl(language))
    }


    /**
     * Returns the url associated with the specified language
     *
     * @param language String the video's language. i.e. a valid language ID like DE, EN, FR, etc.
     * @return String url to a location which a video player can fetch the video from, falling back
     * to the German url or the empty string
     */
    fun getVideoUrl(language: String) = lookupLocalized(videoUrls,language)


    /**
     * Returns the base image's year
     *
     * @return Int the base image's year
     */
    fun getBaseImageYear() = baseImageYear

    /**
     * Returns the base image's year description.
     * Uses the 'before Christ' format for negative year values.
     *
     * @param context Context to read resources from
     * @return String the year as a String
     */
    fun getImageYearString(context:Context):String = formatYear(context,baseImageYear)


    /**
     * Returns the overlay image's year
     *
     * @return Int the overlay image's year. Zero if there is no overlay image.
     */
    fun getOverlayYear() = overlayYear

    /**
     * Returns a year description for the overlay image
     * Uses the 'before Christ' format for negative year values.
     *
     * @param context Context to read resources from
     * @return String the year as a String
     */
    fun getOverlayYearString(context:Context):String = formatYear(context,overlayYear)

    /**
     * Returns true if any audio file is registered for the supplied language ID
     *
     * @param language String language tag
     * @return Boolean true if an audio file exists for the supplied language
     */
    fun hasAudio(language:String) = !audioUrls[language].isNullOrEmpty()


    /**
     * An overlay with an empty url counts as absent. loadOverlayImage relies on this check before
     * it dereferences overlayImage with !!.
     */
    fun hasOverlayImage() = overlayImage != null && overlayImage.url.isNotEmpty()

    /**
     * Returns a boolean indicating whether this sight has a base image or not.
     *
     * @return Boolean true if this sight has a base image
     */
    fun hasBaseImage() = baseImage.url.isNotEmpty()

    /**
     * Returns true if the sight object contains a thumbnail reference, false otherwise
     *
     * @return Boolean true if this sight has an associated thumbnail
     */
    fun hasThumbnail() = !thumbnail.isNullOrEmpty()

    /**
     * Is there a title available for the supplied language locale
     *
     * @param language String
     * @return Boolean true if a title exists for the supplied language ID
     */
    fun hasTitle(language:String) = titles.containsKey(language)

    /**
     * Checks if the Sight has video for the currently-active locale
     *
     * @param language String current language
     * @return Boolean true if there is a video file associated with the supplied language
     */
    fun hasVideo(language: String) = !videoUrls[language].isNullOrEmpty()

    /**
     * Is this sight enabled
     *
     * @return Boolean true if this sight is enabled
     */
    fun isEnabled() = enabled


    /**
     * Get if video is downloaded or not
     */
      fun hasOfflineData(context: Context,language:String)=MediaCache.hasVideo(context,sightId,language)

    /**
     * Sets the cache and offline flags of this sight
     *
     * @param cached Boolean
     * @param offline Boolean
     */
    fun setFlags(cached:Boolean, offline:Boolean) {
        // Both flags are replaced together. Each can also be set on its own because the properties
        // are public vars.
        this.cached = cached
        this.offline = offline
    }

    /**
     * Returns the zoom level of this sight
     *
     * @return Double
     */
    fun getZoom() = zoom

    /**
     * Returns the credits for this sight
     *
     * @return String?
     */
    fun getCredits() = credits

    /**
     * Return the url to fetch or play a localized audio file from
     *
     * @param language String the language ID (DE, EN etc)
     * @param context Context the context to be used to locate files
     * @return Uri?
     */
    fun getAudioUri(language: String, context: Context):Uri?{
        // This returns null unless audioUrls has a non-empty entry for this exact language. Unlike
        // getAudioUrl, it has no German fallback.
        return if(!hasAudio(language)) null
        else{
            val audioFile = MediaCache.getAudioFileName(language)
            val localPath = MediaCache.getFilePath(context,sightId,audioFile)
            val localFile = File(localPath)

            // A downloaded file takes precedence over the remote URL. The remote URL comes from
            // the exact-language entry, which hasAudio has already shown is non-empty.
            if(localFile.exists()){
                // Return its URI
                Uri.fromFile(localFile)
            }else{
                // Otherwise return the original language-tagged URL
                Uri.parse(getAudioUrl(language))
            }
        }
    }

    /**
     * Returns the audio url for the supplied language
     *
     * @param language String the language tag
     * @return String the matching audio url
     */
    fun getAudioUrl(language: String) = lookupLocalized(audioUrls,language)


    /**
     * Returns the list of categories this sights is associated with
     *
     * @return List<Int> List of sight categories this sights is associated with
     */
    fun getCategories(): List<Int> {
        return categories
    }

    /**
     * Returns the rank for this sight.
     *
     * @return Int the given rank rating for this sight.
     */
    fun getRank(): Int {
        return rank
    }

    /**
     * Is this sight published on server
     *
     * @return Boolean true if sight is published on server
     */
    fun isPublished(): Boolean {
        return published
    }

    /**
     * Is this sight featured sight
     *
     * @return Boolean true if sight is featured sight
     */
    fun isFeatured(): Boolean {
        return featured
    }

    /**
     * Get if sight location is available offline
     * @return Boolean true if sight is available offline
     */
    fun isOffline(): Boolean {
        return offline
    }

    /**
     * Is this sight already cached
     * @return Boolean true if sight is already cached
     */
    fun isCached(): Boolean {
        return cached
    }

    /**
     * Get the sight ID
     *
     * @return Int id of this sight
     */
    fun getSightId(): Int {
        return sightId
    }

    /**
     * Get the base image
     *
     * @return ImageVO base image
     */
    fun getBaseImage(): ImageVO {
        return baseImage
    }

    /**
     * Get the 360 image if this sight has one.
     *
     * @return Image360? 360 Image data or null if sight does not have one
     */
    fun getImage360(): Image360? {
        return image360
    }

    /**
     * Get the overlay image
     *
     * @return ImageVO? overlay image
     */
    fun getOverlayImage(): ImageVO? {
        return overlayImage
    }

    /**
     * Get the thumbnail
     *
     * @return String?
     */
    fun getThumbnail(): String? {
        return thumbnail
    }

    /**
     * Loads the base image from the cached file (or its remote version if not yet cached).
     *
     * @param context Context used to determine the location of the app's cache directory.
     * @return Any? the URI of the base image or null if this sight lacks one
     */
    fun loadBaseImage(context: Context):Any? = if (hasBaseImage())
        /**
         * An empty base image url yields null without calling MediaCache. "baseImage" is the tag
         * passed along with the url.
         */
        MediaCache.resolveSource(context,sightId,baseImage.url,"baseImage") else null



    /**
     * Get the latitude of the sight
     *
     * @return Double latitude of the sight
     */
    fun getLatitude(): Double {
        // This is the constructor value. The inherited distance field was only copied from it in
        // init.
        return latitude
    }

    /**
     * Get the longitude of the sight
     *
     * @return Double longitude of the sight
     */
    fun getLongitude(): Double {
        return longitude
    }

    /**
     * Loads the overlay image from the cached file (or its remote version if not yet cached).
     *
     * @param context Context used to determine the location of the app's cache directory.
     * @return Any? the URI of the overlay image or null if this sight lacks one
     */
    fun loadOverlayImage(context: Context):Any? = if(hasOverlayImage()) MediaCache.resolveSource(context,sightId,overlayImage!!
            .url,"overlayImage") else null


    /**
     * Is this a premium sight
     *
     * @return Boolean  true if sight is premium
     */
    fun isPremium(): Boolean {
        return premium
    }

    /**
     * Should the creation date of this sight be displayed
     *
     * @return Boolean true if the sight's year should be displayed
     */
    fun isShowYear(): Boolean {
        return showYear
    }

    /**
     * Returns the source language from which data was initially entered
     *
     * @return String A language name (like "DE", "EN", etc)
     */
    fun getSourceLanguage(): String {
        return sourceLanguage
    }

    /**
     * Returns the list of tags associated with this sight
     *
     * @return List<Int> list of tags associated with this sight
     */
    fun getTags(): List<Int> {
        return tags
    }

    /**
     * Get the teaser text for a language (locale)
     * @param language Locale to receive the teaser for
     * @return String teaser text
     */
    fun getTeaser(language: String): String {
        // Falls back to the German teaser and then to "".
        return lookupLocalized(teasers,language)
    }

    /**
     * Get the complete text for a language (locale)
     * @param language Locale to receive the complete text for
     * @return String complete text
     */
     fun getText(language:String) = lookupLocalized(texts, language)

    /**
     * Returns a map of where keys are supported language Ids, and values are their matching text
     *
     * @return Map<String, String> map of texts with languages as keys and texts as values
     */
    fun getTexts(): Map<String, String> {
        return texts
    }

    /**
     * Uses the 'before Christ' format for negative year values.
     *
     * @param context Context to read resources from
     * @param year Int the supplied release year
     * @return String the year as a String
     */
    private fun formatYear(context:Context, year:Int) = if(year < 0) context.getString(
    R.string.year_before_christ,abs(year)) else
        year.toString()

    companion object

}
