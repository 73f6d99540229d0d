/*
 * Tests the start flow and the screens around it. startPath goes from the splash screen through
 * the tutorial, welcome and legal consent to the loading screen. It passes the legal screen's
 * result back to the loading screen by hand, records each loading step and then follows the main
 * screen to the tour list. The other tests cover tutorial paging, the legal consent choices,
 * loading again after failed requests (done by switching the api.base.url property while the app
 * runs), the analytics switch, and dialogs across activity recreation. steps() records texts only
 * from the moment it is called, so it must be attached before the events it should see.
 */
package start

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.text.SpannedString
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import app.dialog.ConfirmDialogFragment
import app.dialog.MessageDialogFragment
import com.quadatec.futurehistory.legal.LegalHomeActivity
import com.quadatec.futurehistory.main.MainActivityMapView
import com.quadatec.futurehistory.main.WebViewActivity
import com.quadatec.futurehistory.settings.SettingsActivity
import com.quadatec.futurehistory.start.SplashScreenActivity
import com.quadatec.futurehistory.start.StartActivity
import com.quadatec.futurehistory.taunusstein.R
import com.quadatec.futurehistory.tour.list.TourListActivity
import com.quadatec.futurehistory.tutorial.IntroductionTutorialActivity
import com.quadatec.futurehistory.welcome.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import preferences.AnalyticsPreferences
import preferences.LegalPreferences
import testing.Backend
import testing.app
import testing.idleUntil
import testing.launch
import testing.nextStartedIntent
import testing.resetSingletons
import testing.settle
import testing.visibleTexts
import tutorial.HasShownIntroductionTutorial
import tutorial.ScenarioType
import tutorial.TutorialPreferences

@RunWith(RobolectricTestRunner::class)
class StartFlowTest {
    @Before
    fun setUp() {
        Backend.start()
        resetSingletons()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * findViewById with the view type inferred at the call site.
     */
    private fun <T : View> Activity.view(id: Int): T = findViewById(id)

    /** Launches the activity the app started last, which must be a [T]. */
    private inline fun <reified T : Activity> next(): T = launch(nextStartedIntent()!!) as T

    /** Records each text the loading screen shows from now on. */
    private fun StartActivity.steps() = ArrayList<String>().also { steps ->
        view<TextView>(R.id.start_load_text).doAfterTextChanged { steps.add(it.toString()) }
    }

    @Test
    fun startPath() {
        // On a first start the splash screen goes on to the tutorial.
        launch(Intent(app, SplashScreenActivity::class.java))
        next<IntroductionTutorialActivity>().view<View>(R.id.tutorial_skip_or_done_button).performClick()
        next<WelcomeActivity>().view<View>(R.id.continue_button).performClick()
        val start = next<StartActivity>()
        // The start screen itself asks for the legal screen; that intent is kept so it can be
        // passed back as the request in receiveResult.
        val legalRequest = nextStartedIntent()!!
        val legal = launch(legalRequest) as LegalHomeActivity
        legal.view<View>(R.id.legal_home_agree_button).performClick()
        // Attached before the result is delivered, so the first loading step is recorded.
        val steps = start.steps()
        // Gives the legal screen's result code and intent to the start screen as the system would
        // when a started activity returns.
        shadowOf(start).receiveResult(legalRequest, shadowOf(legal).resultCode, shadowOf(legal).resultIntent)

        idleUntil { start.isFinishing }
        assertEquals(listOf(R.string.load_data_loading_settings, R.string.load_data_loading_tours,
            R.string.load_data_loading_tour_purchases).map { start.getString(it) }, steps)
        // The main screen has to be launched before it can start the tour list.
        next<MainActivityMapView>()
        // on the first start the main screen opens the tour list
        val tours = next<TourListActivity>()
        // The tour list fills in without any one state to wait for, so the looper just runs for
        // 500 ms.
        settle()
        assertTrue(visibleTexts(tours).containsAll(listOf("Rundgang Ortskern", "Burg und Mühle", "Entdeckerpfad Süd")))

        launch(Intent(app, SplashScreenActivity::class.java))
        // With the tutorial and welcome done, a new splash launch goes straight to the start
        // screen.
        assertEquals(StartActivity::class.java.name, nextStartedIntent()!!.component!!.className)
    }

    @Test
    fun tutorial() {
        val tutorial = launch(IntroductionTutorialActivity.createIntent(app, ScenarioType.WITHOUT_DEEPLINK))
        val pager = tutorial.view<ViewPager>(R.id.pager)
        val done = tutorial.view<TextView>(R.id.tutorial_skip_or_done_button)
        val next = tutorial.view<View>(R.id.tutorial_pager_next_button)
        val previous = tutorial.view<View>(R.id.tutorial_pager_previous_button)
        assertEquals(View.GONE, previous.visibility)
        next.performClick()
        next.performClick()
        // Two taps from page 0 reach page 2, where the skip button reads as the finish button.
        assertEquals(2, pager.currentItem)
        assertEquals(tutorial.getString(R.string.intro_tutorial_finish_button_text), done.text)
        previous.performClick()
        assertEquals(1, pager.currentItem)
        assertEquals(tutorial.getString(R.string.intro_tutorial_skip_button_text), done.text)
        next.performClick()
        // Returning to page 2 does not yet mark the tutorial as shown; only the next tap, on the
        // finish page, stores the flag and starts the welcome screen.
        assertFalse(HasShownIntroductionTutorial(TutorialPreferences(app)).hasShown())
        next.performClick()
        assertTrue(HasShownIntroductionTutorial(TutorialPreferences(app)).hasShown())
        assertEquals(WelcomeActivity::class.java.name, nextStartedIntent()!!.component!!.className)
    }

    @Test
    fun legalConsent() {
        val legal = launch(Intent(app, LegalHomeActivity::class.java))
        legal.view<View>(R.id.legal_home_terms_of_use_textview).performClick()
        // The terms link opens a web view screen whose title is the terms text.
        assertTrue(visibleTexts(next<WebViewActivity>()).contains(legal.getString(R.string.main_drawer_menu_terms)))
        legal.view<View>(R.id.legal_home_checkbox).performClick()
        legal.view<View>(R.id.legal_home_agree_button).performClick()
        // After the checkbox and agree taps, the result is RESULT_OK and both the legal flag and
        // analytics consent are stored.
        assertEquals(Activity.RESULT_OK, shadowOf(legal).resultCode)
        assertTrue(LegalPreferences(app).isLegalHomeScreenShown)
        assertTrue(AnalyticsPreferences(app).isAnalyticsEnabled)
    }

    @Test
    fun loadAgainAfterErrors() {
        // Set beforehand so the legal step counts as done.
        LegalPreferences(app).isLegalHomeScreenShown = true
        val live = System.getProperty("api.base.url")
        // Points the app at a port where the stub server does not run, so the first load fails and
        // the load-again button appears.
        System.setProperty("api.base.url", "http://127.0.0.1:1/api/1_0")
        val start = launch(StartActivity.createIntent(app)) as StartActivity
        val again = start.view<View>(R.id.start_load_again)
        idleUntil { again.isShown }
        val error = start.getString(R.string.load_data_error_loading_data)
        assertEquals(error, start.view<TextView>(R.id.start_load_text).text.toString())

        // the server is back, but fails the first tour list request
        System.setProperty("api.base.url", live)
        val steps = start.steps()
        val tours = start.getString(R.string.load_data_loading_tours)
        // Runs after the steps listener added above, so the count already includes the current
        // text. Trace: settings (count 0, live), then tours (count 1, so the URL gets /down and
        // the tour request fails), then the error text (still 1, /down); on the second try, tours
        // again (count 2, live) and then purchases.
        start.view<TextView>(R.id.start_load_text).doAfterTextChanged {
            System.setProperty("api.base.url", if (steps.count { it == tours } == 1) "$live/down" else live)
        }
        again.performClick()
        // The first try fails at the tour list and shows the button again.
        idleUntil { again.isShown }
        again.performClick()
        idleUntil { start.isFinishing }
        // The second try starts again at the tours step, not at settings.
        assertEquals(listOf(start.getString(R.string.load_data_loading_settings), tours, error, tours,
            start.getString(R.string.load_data_loading_tour_purchases)), steps)
        next<MainActivityMapView>()
    }

    @Test
    fun settingsSwitch() {
        // Set to true first, so that one tap must turn analytics consent off.
        AnalyticsPreferences(app).isAnalyticsEnabled = true
        val switch = launch(Intent(app, SettingsActivity::class.java)).view<SwitchCompat>(R.id.settings_switch_firebase)
        assertTrue(switch.isChecked)
        switch.performClick()
        assertFalse(AnalyticsPreferences(app).isAnalyticsEnabled)
    }

    @Test
    fun dialogsOutliveRecreation() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        // A lambda, because recreate replaces the activity and each call must reach the current
        // fragment manager.
        val fragments = { settings.get().supportFragmentManager }
        MessageDialogFragment(message = SpannedString("Altes Rathaus")).show(fragments(), "message")
        ConfirmDialogFragment("AR", "Video?", object : ConfirmDialogFragment.ConfirmListener {
            override fun onConfirm() {}
            override fun onCancel(dialog: DialogFragment) {}
        }).show(fragments(), "confirm")
        // Lets both dialogs be shown before the activity is recreated.
        settle(100)
        settings.recreate()
        settle(100)
        // The message dialog comes back with its text after recreation.
        val message = (fragments().findFragmentByTag("message") as DialogFragment).requireDialog()
        assertEquals("Altes Rathaus", message.findViewById<TextView>(android.R.id.message).text.toString())
        // the copy without its listener closes: its activity shows the dialog anew
        assertNull(fragments().findFragmentByTag("confirm"))
    }
}
