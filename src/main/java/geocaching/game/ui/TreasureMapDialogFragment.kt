/*
 * Shows the treasure map in a full-screen dialog with a titled toolbar whose close action
 * dismisses it. The map is a bundled drawable that Glide loads into the layout's image view each
 * time the view is created.
 */
package geocaching.game.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.quadatec.futurehistory.taunusstein.R
import unnamed.bindCloseButton

class TreasureMapDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate, before the dialog exists, so the full-screen theme applies.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullscreenDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.view_geocaching_game_treasure_map, container, false)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        val title = getString(R.string.geocaching_game_overview_button_treasure_map)
        toolbar.bindCloseButton(title) { dismiss() }

        // Glide.with(this) ties the load to this fragment's lifecycle, so the request is cancelled
        // when the fragment is destroyed.
        Glide.with(this)
            .load(R.drawable.treasure_map)
            .into(view.findViewById<ImageView>(R.id.touch_image_view))

        return view
    }

    companion object
}
