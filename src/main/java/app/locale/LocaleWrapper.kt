/*
 * Builds a Context whose configuration uses the tour's stored language. wrapContext reads the
 * language from TourPreferences; when none is stored, it falls back to "de" and saves that, so
 * later calls read the saved value. The locale is then made the JVM default and applied, along
 * with its layout direction, to a copy of the context's configuration.
 */
package app.locale

import android.content.Context
import android.content.res.Configuration
import app.sight.TourPreferences
import java.util.Locale

object LocaleWrapper {

    private fun getOrDetectLanguage(context: Context): String {
        val tourPreferences = TourPreferences(context)
        var language = tourPreferences.language
        if (language == null) {
            // "de" as default language
            language = "de"
            if (language.isEmpty()) {
                language = getCurrentLocale(context).language.lowercase(Locale.ENGLISH)
            }
            tourPreferences.language = language
        }
        return language
    }

    private fun getCurrentLocale(context: Context): Locale =
        context.resources.configuration.locales[0]

    private fun createLocalizedContext(context: Context): Context {
        val locale = Locale(getOrDetectLanguage(context))

        // This changes the default for the whole process, not only for the returned context.
        Locale.setDefault(locale)
        // Working on a copy leaves the source context's configuration unchanged.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)

        return context.createConfigurationContext(configuration)
    }

    @JvmStatic
    fun wrapContext(context: Context): Context {
        return createLocalizedContext(context)
    }
}
