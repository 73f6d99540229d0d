/*
 * Stores whether the legal home screen was shown as a boolean in the package-named preferences
 * file. It reads false until set.
 */
package preferences

import android.content.Context

class LegalPreferences(
    context: Context
){

    /**
     * Shared preferences
     */
    private val preferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    /**
     * Whether the legal home screen has been shown
     */
    var isLegalHomeScreenShown: Boolean
        get() = preferences.getBoolean(KEY_HAS_SHOWN_LEGAL, false)
        set(value) {
            val editor = preferences.edit()
            editor.putBoolean(KEY_HAS_SHOWN_LEGAL, value)
            // The save runs in the background, but reads made right after it already see the
            // value.
            editor.apply()
        }

    /**
     * Keys
     */
    private companion object {
        private const val KEY_HAS_SHOWN_LEGAL = "hasShownLegalHomeScreen"
    }
}
