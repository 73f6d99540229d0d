package app.model

import java.io.Serializable

/**
 * Hotspot data class
 *
 * @property id String
 * @property hotspotX Float
 * @property hotspotY Float
 */
sealed class Hotspot:Serializable{
    /**
     * Because Hotspot is sealed, Text and Video are the only subtypes, so a `when` over a Hotspot
     * can cover both without an else branch.
     */
    abstract val id: String
    abstract val hotspotX: Float
    abstract val hotspotY: Float

    /**
     * Text hotspot data class
     *
     * @property text String
     */
    data class Text(override val id:String, override val hotspotX:Float, override val hotspotY:Float, val text:String):Hotspot()

    /**
     * Video hotspot data class
     *
     * @property url String
     */
    data class Video(override val id:String,override val hotspotX:Float, override val hotspotY:Float,val url:String):Hotspot()
}
