package app.config

import android.content.Context
import android.graphics.Point
import android.util.DisplayMetrics

/** The size of the screen the app is shown on. */
object ScreenUtil {
    @JvmStatic
    fun getDisplayMetrics(context: Context): DisplayMetrics = context.resources.displayMetrics

    /** Width and height in pixels. */
    @JvmStatic
    fun getScreenSize(context: Context): Point =
        getDisplayMetrics(context).let { Point(it.widthPixels, it.heightPixels) }
}
