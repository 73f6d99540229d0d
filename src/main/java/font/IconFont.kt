package font

import android.content.Context
import android.graphics.Typeface

/** The icon font (assets/fonts/MaterialIcons-Regular.ttf) whose glyphs the material_icon_* strings name. */
object IconFont {

    private const val ASSET = "fonts/MaterialIcons-Regular.ttf"

    private var typeface: Typeface? = null

    /** The icon font in the given Typeface style (Typeface.NORMAL = 0); loaded once. */
    @JvmStatic
    fun getTypeface(context: Context, style: Int): Typeface {
        val base = typeface ?: Typeface.createFromAsset(context.applicationContext.assets, ASSET).also { typeface = it }
        return if (style == Typeface.NORMAL) base else Typeface.create(base, style)
    }
}
