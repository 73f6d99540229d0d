package app.model

import java.io.Serializable

/**
 * Immutable data class describing a 360 image
 *
 * @property url String the URL for the image
 * @property author String the image author
 * @property hotspots List<Hotspot> list of hotspots on the image
 */
data class Image360(val url:String, val author:String, val hotspots: List<Hotspot>):Serializable{

    /**
     * Returns the video hotspots on the image
     */
    fun getVideoHotspots() = hotspots.mapNotNull {
        // Keeps only the Video hotspots, in their original order; the result is empty when there
        // are none.
        if(it is Hotspot.Video) it else null
    }
}
