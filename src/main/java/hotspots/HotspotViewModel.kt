package hotspots

import android.content.Context
import androidx.lifecycle.ViewModel
import app.media.MediaCache
import app.model.Hotspot
import app.model.Sight
import panorama.ImageHotspot
import panorama.ImageHotspotListener
import app.sight.SightsManager
import java.io.File

/**
 * View model for the hotspots of a sight
 */
class HotspotViewModel(
    private val hotspotMapper: HotspotMapper,
    val sight: Sight
) : ViewModel() {

    /**
     * Finds a [Hotspot] by id.
     */
    fun findHotspot(id: Long): Hotspot? {
        val hotspots = sight.image360?.hotspots ?: return null

        // Ids are strings, so the numeric id is compared as its decimal text; 7 matches "7" but
        // not "07".
        return hotspots.find { it.id == id.toString() }
    }

    /**
     * Returns the source for the Image360, or null if the sight has no Image360.
     */
    fun getImage360Path(context: Context): Any? {
        val image360 = sight.image360 ?: return null
        // The image360 name is passed to MediaCache along with the sight id and url.
        return MediaCache.resolveSource(context, sight.sightId, image360.url, "image360")
    }

    /**
     * Returns the title of the sight
     *
     * @param context context
     * @param sightsManager manager that has access to data about the sights
     * @return the title of the sight
     */
    fun getSightTitle(context: Context, sightsManager: SightsManager): String {
        // Delegates to Sight; this model adds nothing.
        return sight.getDisplayTitle(context, sightsManager)
    }

    /**
     * Returns the path for a hotspot's video.
     * If the video is downloaded, the path will be the path of the local file.
     * If the video is not downloaded, the path will be the videoUrl.
     *
     * @param context context to retrieve the video file from an internal directory.
     */
    fun getHotspotVideoPath(context: Context, hotspot: Hotspot.Video): String {
        val videoName = MediaCache.getHotspotVideoName(hotspot.id)
        val videoFilePath = MediaCache.getFilePath(context, sight.sightId, videoName)
        val videoFile = File(videoFilePath)
        // Existence is checked on every call, so the remote videoUrl is returned whenever no local
        // file is present.
        return if (videoFile.exists()) videoFilePath else hotspot.url
    }

    /**
     * Checks if the hotspot's video has been downloaded.
     *
     * @param hotspot to be checked.
     */
    fun isHotspotDownloaded(context: Context, hotspot: Hotspot.Video): Boolean {
        return MediaCache.hasHotspotVideo(context, sight.sightId, hotspot.id)
    }

    /**
     * Creates a list of [ImageHotspot] from a [Context]
     * and a listener for the item interaction.
     */
    fun createHotspotItems(context: Context, hotspotListener: ImageHotspotListener): List<ImageHotspot> {
        // A sight without image360 yields an empty list, never null.
        val hotspots = sight.image360?.hotspots ?: return emptyList()

        return hotspots.map { hotspot ->
            hotspotMapper.createHotspotItem(context, hotspot, hotspotListener)
        }
    }
}
