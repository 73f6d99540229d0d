/*
 * Supplies the privacy policy drawer entry's title, URL and bundled HTML from string resources,
 * read once at construction; WebLinkItem.openLink chooses which is used.
 */
package app.legal

import android.content.Context
import com.quadatec.futurehistory.taunusstein.R

class PrivacyLinkItem(context: Context): WebLinkItem(context) {
    override val title: String = context.resources.getString(R.string.main_drawer_menu_privacy)
    override val url: String = context.resources.getString(R.string.main_drawer_url_privacy)
    override val html: String = context.resources.getString(R.string.privacy_policy_html)
}
