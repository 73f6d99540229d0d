package app.legal

import android.content.Context
import app.config.BuildFlavor
import com.quadatec.futurehistory.main.WebViewActivity

/**
 * Abstract base class for web link menu items in the app drawer.
 */
abstract class WebLinkItem(private val context: Context) {

    /**
     * Whether to load the link's URL instead of its bundled HTML content.
     */
    private val openInBrowser: Boolean = BuildFlavor.DEFAULT.opensLinksInBrowser

    /**
     * The title to display in the menu and WebView toolbar.
     */
    abstract val title: String

    /**
     * The URL to load (used when openInBrowser is true, or as path below the hosted base URL in hosted builds).
     */
    abstract val url: String

    /**
     * The HTML content to display in embedded WebView (used when openInBrowser is false).
     */
    abstract val html: String

    /**
     * Opens the link in a [WebViewActivity], either from its URL or with its HTML content.
     */
    fun openLink() {
        // The hosted check comes first, so openInBrowser has no effect in hosted builds.
        when {
            BuildFlavor.isHostedBuild -> {
                // Hosted builds load the page below the hosted base URL
                val fullUrl = "https://guide.example/$url"
                launchWebView(title, fullUrl)
            }
            openInBrowser -> {
                // Load the standard URL
                launchWebView(title, url)
            }
            else -> {
                // Use embedded WebView with HTML content
                val intent = WebViewActivity.createHtmlIntent(
                    context.applicationContext,
                    title,
                    html
                )
                context.startActivity(intent)
            }
        }
    }

    private fun launchWebView(title: String, url: String) {
        val intent = WebViewActivity.createUrlIntent(context, title, url)
        context.startActivity(intent)
    }
}
