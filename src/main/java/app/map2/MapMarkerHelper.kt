package app.map2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import com.quadatec.futurehistory.taunusstein.R
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import androidx.appcompat.content.res.AppCompatResources

/**
 * Helper class to perform map and marker related utility tasks.
 */
object MapMarkerHelper {

    /**
     * Returns true if the two corners of the bounds are closer than the given distance in meters.
     */
    @JvmStatic
    fun isWithinDistance(bounds: LatLngBounds, withinMeter: Int): Boolean {
        val results = FloatArray(1)

        // This measures the diagonal from southwest to northeast corner in meters and writes it
        // into results[0].
        Location.distanceBetween(
          bounds.southwest.latitude,
          bounds.southwest.longitude,
          bounds.northeast.latitude,
          bounds.northeast.longitude,
          results
        )

        // The check is strict, so a diagonal exactly equal to withinMeter returns false.
        return results[0] < withinMeter
    }

    /**
     * Adjusts the given bounds depending on its size.
     * Bigger the bounds, farther to adjust to bring points closer together.
     */
    @JvmStatic
    fun expandBounds(bounds: LatLngBounds): LatLngBounds {
        // Each side moves out by the adjusted half-span, so each dimension grows by twice that
        // value. For example, an adjustment of 0.2 turns a 0.4 degree span into 0.8 degrees.
        val heightAdjust = ((bounds.northeast.latitude - bounds.southwest.latitude) / 2).coerceAtMost(0.5)
        val widthAdjust = ((bounds.northeast.longitude - bounds.southwest.longitude) / 2).coerceAtMost(0.5)

        return LatLngBounds(LatLng(bounds.southwest.latitude - heightAdjust, bounds.southwest.longitude - widthAdjust),
                            LatLng(bounds.northeast.latitude + heightAdjust, bounds.northeast.longitude + widthAdjust))
    }

    /**
     * Returns true if the 'toFit' bounds are within the given 'container' bounds.
     */
    fun encloses(container: LatLngBounds, toFit: LatLngBounds): Boolean {
        // Only the two corners are tested against the container.
        return container.contains(toFit.southwest) && container.contains(toFit.northeast)
    }

    /**
     * Creates a bitmap with the selected marker on it.
     */
    @JvmStatic
    fun createSelectedBitmap(context: Context): Bitmap {
        // The marker is square, and both sides come from the same dimension resource.
        val markerSize = context.resources.getDimensionPixelSize(R.dimen.sight_map_marker_size)
        val bitmap = Bitmap.createBitmap(markerSize, markerSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val drawable = AppCompatResources.getDrawable(context, R.drawable.sight_map_marker_selected)

        // If the drawable cannot be loaded, a blank bitmap of full size is still returned.
        if (drawable != null) {
            drawable.setBounds(0, 0, bitmap.width, bitmap.height)
            drawable.draw(canvas)
        }

        return bitmap
    }

    /**
     * Creates a bitmap with the visited marker on it.
     */
    @JvmStatic
    fun createVisitedBitmap(context: Context): Bitmap {
        val markerSize = context.resources.getDimensionPixelSize(R.dimen.sight_map_marker_size)
        val bitmap = Bitmap.createBitmap(markerSize, markerSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val drawable = AppCompatResources.getDrawable(context, R.drawable.sight_map_marker_visited)

        if (drawable != null) {
            drawable.setBounds(0, 0, bitmap.width, bitmap.height)
            drawable.draw(canvas)
        }

        return bitmap
    }

    /**
     * Creates a bitmap with a map marker image on it.
     */
    fun createMarkerBitmap(context: Context, count: Int): Bitmap {
        val markerSize = context.resources.getDimensionPixelSize(R.dimen.sight_map_marker_size)
        val bitmap = Bitmap.createBitmap(markerSize, markerSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Only counts above 1 use the multiple marker, so 0 or negative counts get the single
        // marker.
        val drawable = AppCompatResources.getDrawable(
            context, if (count > 1) R.drawable.sight_map_marker_multiple else
                R.drawable.sight_map_marker
        )

        if (drawable != null) {
            drawable.setBounds(0, 0, bitmap.width, bitmap.height)
            drawable.draw(canvas)
        }

        return bitmap
    }
}
