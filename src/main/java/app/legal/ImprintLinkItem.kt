/*
 * Supplies the imprint drawer entry's title, URL and bundled HTML from string resources, read once
 * at construction; WebLinkItem.openLink chooses which is used.
 */
package app.legal

import android.content.Context
import com.quadatec.futurehistory.taunusstein.R

class ImprintLinkItem(context: Context): WebLinkItem(context) {
    override val title: String = context.resources.getString(R.string.main_drawer_menu_imprint)
    override val url: String = context.resources.getString(R.string.main_drawer_url_imprint)
    override val html: String = context.resources.getString(R.string.imprint_html)
}
