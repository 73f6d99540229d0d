/*
 * Turns the toolbar's navigation slot into a close button with an accessibility label, forwards
 * taps to the callback, and sets the title only if that view exists.
 */
package unnamed

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.quadatec.futurehistory.taunusstein.R

internal fun Toolbar.bindCloseButton(title : String, onCloseClick: () -> Unit) {
    setNavigationIcon(R.drawable.ic_baseline_close_24)
    setNavigationContentDescription(R.string.a11y_toolbar_close_button)
    setNavigationOnClickListener {
        onCloseClick()
    }
    findViewById<TextView>(R.id.toolbar_title)?.text = title
}
