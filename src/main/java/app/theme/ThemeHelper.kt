package app.theme

import android.content.Context
import android.content.res.Configuration

/** Questions about the app's current theme. */
object ThemeHelper {

    /** True when the app shows its night (dark) theme. */
    @JvmStatic
    fun isDarkTheme(context: Context): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}
