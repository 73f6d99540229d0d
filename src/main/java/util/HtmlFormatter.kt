package util

import android.text.Html
import android.text.Spanned

/** Turns the API's and the app's HTML texts into styled text. */
object HtmlFormatter {
    @JvmStatic
    fun fromHtml(html: String): Spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT)

    /** The plain text of an HTML text. */
    @JvmStatic
    fun stripHtml(html: String): String = fromHtml(html).toString().trim()
}
