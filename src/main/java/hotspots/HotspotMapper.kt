package hotspots

import android.content.Context
import androidx.core.graphics.drawable.toBitmap
import bitmap.BitmapHolder
import com.quadatec.futurehistory.taunusstein.R
import app.model.Hotspot
import panorama.ImageHotspot
import panorama.ImageHotspotListener
import androidx.appcompat.content.res.AppCompatResources

/**
 * Mapper that turns a [Hotspot] into an [ImageHotspot]
 */
class HotspotMapper {

    /**
     * Creates an [ImageHotspot] from a [Hotspot], a [Context]
     * and a listener for the item interaction.
     */
    fun createHotspotItem(context: Context, hotspot: Hotspot, hotSpotListener: ImageHotspotListener): ImageHotspot {
        // The when has no else branch, so adding a Hotspot type stops this compiling until it gets
        // an icon.
        val drawableId = when (hotspot) {
            is Hotspot.Text -> R.drawable.ic_hotspot_text
            is Hotspot.Video -> R.drawable.ic_hotspot_video
        }

        // Throws if the loader returns null.
        val drawable = AppCompatResources.getDrawable(context, drawableId)!!.toBitmap()

        // Fractions become degrees: hotspotY 0 gives 90 and 1 gives -90; hotspotX 0 gives -180 and
        // 1 gives 180.
        return ImageHotspot(
            hotSpotListener,
            hotspot.id.toLong(),
            BitmapHolder(drawable),
            90 - (hotspot.hotspotY * 180f),
            360 * hotspot.hotspotX - 180f,
            0.05f,
            0.05f
        )
    }
}
