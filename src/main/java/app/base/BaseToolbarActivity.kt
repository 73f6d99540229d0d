package app.base

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.locale.LocaleBaseActivity
import app.sight.SightApi
import app.sight.SightsManager
import app.sight.TourPreferences
import com.quadatec.futurehistory.FutureHistoryApplication
import com.quadatec.futurehistory.taunusstein.R

/**
 * A base activity that defers common functionality across app activities to a set of
 * methods in this class.
 */
abstract class BaseToolbarActivity : LocaleBaseActivity() {

    var toolbar: Toolbar? = null
        private set

    /**
     * Use this for getting the app's [SightApi] instance.
     */
    val sightApi: SightApi
        get() = app.api
    private var toolbarTitle: TextView? = null

    val app: FutureHistoryApplication
        get() = application as FutureHistoryApplication

    val settings: TourPreferences
        get() = app.settings
    val tourCatalog: SightsManager
        get() = app.sightsManager

    /**
     * Looks up R.id.toolbar in the activity's own layout. If the layout has none, setupToolbar
     * throws, so subclasses with a different toolbar source override this.
     */
    open fun findAndSetupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)
    }

    /**
     * Runs the toolbar setup again on every call, so the support action bar is reinstalled each
     * time a title is set.
     */
    fun setToolbarTitle(title: CharSequence) {
        findAndSetupToolbar()
        setTitle(title)
    }

    /**
     * Slides the toolbar up by its own height (e.g. a height of 56 px gives translationY -56).
     * Visibility is left unchanged.
     */
    fun hideToolbar() {
        toolbar?.let { it.animate().translationY(-(it.height.toFloat())) }
    }

    fun showToolbar() {
        // Sets VISIBLE before animating back to 0, so a toolbar hidden through its visibility also
        // reappears.
        toolbar?.visibility = View.VISIBLE
        toolbar?.animate()?.translationY(0f)
    }

    fun enableImmersiveMode() {
        // The LAYOUT_* flags lay content out as if the bars were already hidden, so content does
        // not shift when the bars are swiped in. IMMERSIVE_STICKY lets the bars hide again on
        // their own.
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
             or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
             or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
             or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
             or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
             or View.SYSTEM_UI_FLAG_FULLSCREEN) // hide status bar
    }

    /**
     * Use this when a child view (e.g. A fragment) has inflated a toolbar instead of
     * the Activity (the default behavior for Activity).
     *
     * @param view The root view.
     */
    fun initializeToolbar(view: View) {
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)
    }

    /**
     * Handles the up action.
     */
    override fun onSupportNavigateUp(): Boolean {
        // Up behaves exactly like back. Returning true marks the event as handled.
        onBackPressed()
        return true
    }

    /**
     * Set title.
     */
    override fun setTitle(title: CharSequence) {
        // The toolbar is set up lazily on the first title. This throws if the layout has no
        // toolbar.
        if (toolbarTitle == null) {
            findAndSetupToolbar()
        }
        // The title is silently dropped when the toolbar has no R.id.toolbar_title child.
        if (toolbarTitle != null) {
            toolbarTitle!!.text = title
        }
    }

    private fun setupToolbar(toolbar: Toolbar?) {

        // Precondition: every layout passed here must contain R.id.toolbar.
        if (toolbar == null) {
            throw RuntimeException("This Activity's layout must contain a toolbar.")
        }

        this.toolbar = toolbar
        // This must come before the supportActionBar calls below, which act on the toolbar
        // installed here.
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeActionContentDescription(getString(R.string.a11y_toolbar_up_button))
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // The built-in title is hidden because titles go to the toolbar_title TextView instead.
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbarTitle = this.toolbar?.findViewById<TextView>(R.id.toolbar_title)
    }
}
