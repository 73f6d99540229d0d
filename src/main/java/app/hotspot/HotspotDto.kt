/*
 * Holds one hotspot entry as Gson fills it from JSON, each field bound to the key in its
 * SerializedName; absent keys leave type, video URL and text null and both positions at 0.
 */
package app.hotspot

import com.google.gson.annotations.SerializedName

internal class HotspotDto {

    @SerializedName("hotspotType")
    private var type: String? = null

    @SerializedName("hotspotX")
    private var positionX = 0f

    @SerializedName("hotspotY")
    private var positionY = 0f

    @SerializedName("hotspotVideo")
    private var videoUrl: String? = null

    @SerializedName("hotspotText")
    private var text: String? = null

    fun getText(): String? = text

    fun getType(): String? = type

    fun getVideoUrl(): String? = videoUrl

    fun getPositionX(): Float = positionX

    fun getPositionY(): Float = positionY
}
