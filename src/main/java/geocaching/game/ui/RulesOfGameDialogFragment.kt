/*
 * Shows the game rules as a full-screen dialog whose toolbar carries the rules button's title and
 * a close action that dismisses it. All of the rules content comes from the inflated layout.
 */
package geocaching.game.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.quadatec.futurehistory.taunusstein.R
import unnamed.bindCloseButton

class RulesOfGameDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate so the theme is in place before the dialog is built.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullscreenDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.view_geocaching_game_rules_of_game, container, false)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        val title = getString(R.string.geocaching_game_overview_button_rules)
        toolbar.bindCloseButton(title) { dismiss() }

        return view
    }

    companion object
}
