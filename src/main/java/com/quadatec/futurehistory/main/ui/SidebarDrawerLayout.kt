/*
 * Builds the app's side navigation drawer, whose rows all live in the NavigationView's first
 * header view rather than its menu. The host calls initDrawer once after inflation: it looks up
 * those views, wires each row to an action and fills in the version label. Most actions either
 * start an activity or call into the hosting MainActivityBase or IntentHelper, and then close the
 * drawer at the start edge. Two rows expand inline submenus by toggling their content's visibility
 * together with a plus or minus icon. Some rows are shown only when the build flavor, the host
 * activity or scanner availability allows it.
 */
package com.quadatec.futurehistory.main.ui

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import app.common.nullIfBlank
import app.config.BuildFlavor
import app.config.IntentHelper
import app.legal.ImprintLinkItem
import app.legal.PrivacyLinkItem
import app.legal.TermsLinkItem
import com.quadatec.futurehistory.barcodereader.BarcodeCaptureActivity
import com.quadatec.futurehistory.main.MainActivityBase
import com.quadatec.futurehistory.main.WebViewActivity
import com.quadatec.futurehistory.settings.SettingsActivity
import com.quadatec.futurehistory.taunusstein.R
import com.quadatec.futurehistory.tutorial.IntroductionTutorialActivity
import com.google.android.material.navigation.NavigationView
import tutorial.ScenarioType

class SidebarDrawerLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : DrawerLayout(context, attrs, defStyleAttr) {

    /**
     * Set by findHeaderViews; reading any lateinit field before initDrawer has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var navigationView: NavigationView
    private lateinit var headerView: View

    private lateinit var languageSubmenuContent: LinearLayout
    private lateinit var languageSubmenuToggleButton: TextView

    private lateinit var legalTextsSubmenuContent: LinearLayout
    private lateinit var legalTextsSubmenuToggleButton: TextView

    /**
     * Counts header taps since the last reset and drives only the debug shortcut in
     * onHeaderTapped.
     */
    private var tapCount: Int = 0

    /**
     * The view lookup runs first because the setup steps and the version label read headerView and
     * the submenu fields.
     */
    fun initDrawer() {
        findHeaderViews()
        setupHeaderActions()
        setVersionName()
    }

    private fun findHeaderViews(){
        navigationView = findViewById(R.id.navigation_view)
        headerView = navigationView.getHeaderView(0)

        legalTextsSubmenuContent = headerView.findViewById(R.id.nav_submenu_content)
        legalTextsSubmenuToggleButton = headerView.findViewById(R.id.nav_submenu)

        languageSubmenuContent = headerView.findViewById(R.id.nav_language_content)
        languageSubmenuToggleButton = headerView.findViewById(R.id.nav_language)
    }

    private fun setupHeaderActions(){

        headerView.findViewById<TextView>(R.id.nav_intro_tutorial).setOnClickListener { openIntroTutorial() }

        headerView.findViewById<TextView>(R.id.nav_settings).setOnClickListener { openSettings() }

        setupLanguageItems()
        setupMenuItems()
        setupDownloadsItem()
        setupQrCodeScanner()

        // Hidden shortcut: tapping the header three times opens the selected tour
        if(BuildFlavor.isDebugEnabled()) {
            headerView.findViewById<TextView>(R.id.nav_drawer_header_container).setOnClickListener { onHeaderTapped() }
        }
    }

    private fun setupQrCodeScanner() {
        val qrCodeScannerMenuItem = headerView.findViewById<View>(R.id.nav_qr_code_scanner)

        // When the scanner is unavailable, its row is removed from the layout with GONE instead of
        // being left without a listener.
        if (BarcodeCaptureActivity.isAvailable) {
            qrCodeScannerMenuItem.setOnClickListener { openQrCodeScanner() }

        } else {
            qrCodeScannerMenuItem.visibility = View.GONE
        }
    }


    private fun setupMenuItems() {
        headerView.findViewById<TextView>(R.id.nav_submenu).setOnClickListener { toggleLegalTextsSubmenu() }

        headerView.findViewById<TextView>(R.id.nav_feedback).setOnClickListener { sendFeedback() }
        // The label is formatted with the app name as the template's argument; the About label
        // below is built the same way.
        headerView.findViewById<TextView>(R.id.nav_share).text = resources.getString(R.string.main_drawer_menu_share, resources.getString(R.string.app_name))
        headerView.findViewById<TextView>(R.id.nav_share).setOnClickListener { shareApp() }

        headerView.findViewById<TextView>(R.id.nav_rate).setOnClickListener { rateApp() }

        headerView.findViewById<TextView>(R.id.nav_about).text = resources.getString(R.string.main_drawer_menu_about, resources.getString(R.string.app_name))
        // The About row's own formatted label becomes the web view title; openWebView does not
        // close the drawer, so the drawer is closed here.
        headerView.findViewById<TextView>(R.id.nav_about).setOnClickListener { openWebsite((it as TextView).text.toString()); closeDrawer() }

        headerView.findViewById<TextView>(R.id.nav_imprint).setOnClickListener { ImprintLinkItem(context).openLink(); closeDrawer() }
        headerView.findViewById<TextView>(R.id.nav_privacy).setOnClickListener { PrivacyLinkItem(context).openLink(); closeDrawer() }
        headerView.findViewById<TextView>(R.id.nav_terms).setOnClickListener { TermsLinkItem(context).openLink(); closeDrawer() }
    }

    private fun setVersionName() {
        // The version passed into the format string is a fixed literal, not read from package
        // metadata.
        headerView.findViewById<TextView>(R.id.version_name).text = context.getString(R.string.version_name, "1.2.0")
    }

    private fun setupDownloadsItem() {
        val downloadMenuItem = headerView.findViewById<View>(R.id.nav_my_downloads)
        downloadMenuItem.setOnClickListener { openDownloads() }

        // This safe cast means a host that is not a MainActivityBase keeps the row visible; the
        // row is hidden only for a MainActivityBase whose isSingleTour() returns true.
        val mainActivity: MainActivityBase? = context as? MainActivityBase

        downloadMenuItem.visibility = if (mainActivity != null) {
            if (mainActivity.isSingleTour()) {
                View.GONE
            } else {
                View.VISIBLE
            }
        } else {
            View.VISIBLE
        }
    }

    /**
     * The unchecked cast requires the host context to be a MainActivityBase and throws
     * ClassCastException otherwise; the same holds for openDownloads and onHeaderTapped.
     */
    private fun setLanguage(language: String) {
        (context as MainActivityBase).onLanguageSelected(language)
    }

    private fun setupLanguageItems() {

        if (hasMultipleLanguages) {
            headerView.findViewById<View>(R.id.nav_language).visibility = View.VISIBLE
            headerView.findViewById<TextView>(R.id.nav_language).setOnClickListener { toggleLanguageSubmenu() }
            bindLanguageItem(headerView.findViewById(R.id.nav_language_de), "de")
            bindLanguageItem(headerView.findViewById(R.id.nav_language_en), "en")
            bindLanguageItem(headerView.findViewById(R.id.nav_language_fr), "fr")
            bindLanguageItem(headerView.findViewById(R.id.nav_language_it), "it")
        } else {
            headerView.findViewById<View>(R.id.nav_language).visibility = View.GONE
        }

    }

    /**
     * Returns false, so setupLanguageItems hides the language row and no language item gets a
     * listener.
     */
    private val hasMultipleLanguages: Boolean
        get() {
            return false
        }

    private fun bindLanguageItem(view: TextView, language: String) {
        // The comparison with the stored preference ignores case, so a stored "DE" marks the "de"
        // row selected; rows that do not match keep their current selected state.
        if (language.equals((view.context as MainActivityBase).preferences.language, ignoreCase = true)) {
            view.isSelected = true
        }
        view.setOnClickListener { setLanguage(language); closeDrawer() }
    }

    private fun openDownloads() {
        (context as MainActivityBase).openDownloadedTours()
        closeDrawer()
    }

    private fun shareApp() {
        IntentHelper.shareApp(context as AppCompatActivity)
        closeDrawer()
    }

    private fun rateApp() {
        IntentHelper.openPlayStore(context as AppCompatActivity)
        closeDrawer()
    }

    private fun sendFeedback() {
        // The branches run in order: a feedback page wins over email, and the support-address
        // email is used only when there is no page; the last branch passes an empty string where
        // the support address goes.
        if (BuildFlavor.usesFeedbackPage()) {
            context.startActivity(WebViewActivity.createHtmlIntent(
                    context.applicationContext,
                    context.getString(R.string.main_drawer_menu_feedback),
                    context.getString(R.string.info_html)))
        } else if (BuildFlavor.hasSupportEmail()) {

            IntentHelper.sendEmail(
                    context as AppCompatActivity,
                    context.getString(R.string.email_address),
                    context.getString(R.string.email_address_support),
                    context.getString(R.string.email_info_subject, context.getString(R.string.app_name)),
                    "Send email...")
        } else {
            IntentHelper.sendEmail(
                    context as AppCompatActivity,
                    context.getString(R.string.email_address),
                    "",
                    context.getString(R.string.email_info_subject, context.getString(R.string.app_name)),
                    "Send email...")
        }
        // Runs after whichever branch was taken, so the drawer closes in all three cases.
        closeDrawer()
    }

    private fun onHeaderTapped() {
        // Only the first tap of a burst schedules a reset 3000 ms later, so three taps must land
        // inside that window; for example, taps at 0 s, 1 s and 2 s open the tour, while a third
        // tap at 3.5 s counts as 1 again and starts a new window.
        tapCount++
        if (tapCount == 1) {
            Handler().postDelayed({ resetTapCount() }, 3000)
        }

        // Only exactly the third tap fires; a fourth tap in the same window does nothing until the
        // reset sets the count back to zero.
        if (tapCount == 3) {
            (context as MainActivityBase).openSelectedTour()
            closeDrawer()
        }
    }

    private fun resetTapCount() {
        tapCount = 0
    }

    private fun openIntroTutorial() {
        val intent = IntroductionTutorialActivity.createIntent(context, ScenarioType.WITHOUT_DEEPLINK)
        context.startActivity(intent)
        closeDrawer()
    }

    private fun openWebsite(title: String) {
        // When nullIfBlank yields null for the website resource, the fixed fallback URL is opened
        // instead.
        val url = context.getString(R.string.website).nullIfBlank()
        openWebView(title, url ?: "https://guide.example/de/team")
    }

    private fun openQrCodeScanner() {
        val intent = BarcodeCaptureActivity.createIntent(context)
        context.startActivity(intent)
        closeDrawer()
    }

    private fun openWebView(title: String, url: String) {
        context.startActivity(WebViewActivity.createUrlIntent(context, title, url))
    }

    private fun openSettings() {
        // overridePendingTransition has to follow startActivity for the slide-in animation to
        // apply to this transition, and it needs an AppCompatActivity host.
        context.startActivity(Intent(context, SettingsActivity::class.java))
        (context as AppCompatActivity).overridePendingTransition(R.animator.activity_slide_in_from_right, R.animator.activity_stay)
        closeDrawer()
    }

    private fun toggleLegalTextsSubmenu() {

        // Visibility doubles as the open or closed state: open is VISIBLE with a minus icon,
        // closed is GONE with a plus icon.
        if (legalTextsSubmenuContent.visibility == View.VISIBLE) {
            legalTextsSubmenuContent.visibility = View.GONE
            legalTextsSubmenuToggleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_black_24dp, 0, 0, 0)
        } else {
            legalTextsSubmenuContent.visibility = View.VISIBLE
            legalTextsSubmenuToggleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_remove_black_24dp, 0, 0, 0)
        }
    }

    private fun toggleLanguageSubmenu() {

        // Works like the legal submenu toggle with the test inverted; any state other than
        // VISIBLE, including INVISIBLE, opens the submenu.
        if (languageSubmenuContent.visibility != View.VISIBLE) {
            languageSubmenuContent.visibility = View.VISIBLE
            languageSubmenuToggleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_remove_black_24dp, 0, 0, 0)
        } else {
            languageSubmenuContent.visibility = View.GONE
            languageSubmenuToggleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_black_24dp, 0, 0, 0)
        }
    }

    private fun closeDrawer() {
        // Delegates to DrawerLayout.closeDrawer(Int) for the drawer anchored at the start edge;
        // this private method with no arguments only overloads that name.
        closeDrawer(Gravity.START)
    }

}
