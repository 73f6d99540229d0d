package sight

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import app.model.Sight
import app.sight.AppSettings
import app.sight.SightsManager
import com.quadatec.futurehistory.FutureHistoryApplication
import com.quadatec.futurehistory.sight.audio.AudioService
import com.quadatec.futurehistory.sight.detail.SightDetailActivity
import com.quadatec.futurehistory.taunusstein.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.Backend
import testing.app
import testing.idleUntil
import testing.launch
import testing.nextStartedIntent
import testing.resetSingletons
import testing.visibleTexts
import widget.CompareView

/** Loads sights through the app's sights manager from the stub server. */
fun loadSights(vararg ids: Int): List<Sight> {
    val manager = SightsManager.getInstance()
    var answers = 0
    for (id in ids) manager.loadSightById(id, object : SightsManager.SightLoadCallback {
        override fun onSuccess() { answers++ }
        override fun onError() = error("sight $id")
        override fun onNoNetwork() = error("sight $id")
    })
    idleUntil { answers == ids.size }
    return ids.map { manager.getSightById(it) }
}

/** The audio service the screens bind to (Robolectric binds only to a service the test names). */
fun bindableAudioService(): AudioService = Robolectric.setupService(AudioService::class.java).also {
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioService::class.java), it.onBind(null))
}

/** Opens the sight detail as the main screen does (createSightIntent: the group's sights, start page). */
fun openDetail(sights: List<Sight>, position: Int = 0) =
    launch(SightDetailActivity.createIntent(app, sights, 0, position)) as SightDetailActivity

@RunWith(RobolectricTestRunner::class)
class SightDetailTest {
    @Before
    fun setUp() {
        Backend.start()
        resetSingletons()
        bindableAudioService()
    }

    private fun <T> field(target: Any, name: String): T? =
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target) as T?

    @Test
    fun detailShowsSightsWithCompareSliderSharesAndReturnsCurrentSight() {
        val activity = openDetail(loadSights(101, 102))
        val pager = activity.findViewById<ViewPager2>(R.id.pager)
        val compare = { idleUntil { activity.findViewById<View>(R.id.image_view) != null }
            activity.window.decorView.findViewsOfType<CompareView>().first() }
        // the base and overlay images come from the stub server, which answers only with the auth header
        idleUntil { compare().let { field<Bitmap>(it, "baseBitmap") != null && field<Bitmap>(it, "overlayBitmap") != null } }
        assertTrue(visibleTexts(activity).first().startsWith("Alte Kirche"))

        activity.findViewById<View>(R.id.sight_next).performClick()
        idleUntil { pager.currentItem == 1 && visibleTexts(activity).first().startsWith("Altes Rathaus") }

        activity.findViewById<View>(R.id.sight_detail_menu_share).performClick()
        val share = nextStartedIntent()!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/node/102"))

        activity.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(102, (shadowOf(activity).resultIntent.getSerializableExtra("currentSight") as Sight).sightId)
    }

    /** Opens the sight detail of a sight and follows the screen a tap on one of its views starts. */
    private fun openFromDetail(sightId: Int, viewId: Int): Activity {
        openDetail(loadSights(sightId)).findViewById<View>(viewId).performClick()
        return launch(nextStartedIntent()!!)
    }

    @Test
    fun infoShowsAuthorLicencesAndCategoriesFromTheTaxonomy() {
        val application = app as FutureHistoryApplication
        var loaded = false
        AppSettings.getInstance().apply { setPrefs(application.settings) }.loadTaxonomy(object : AppSettings.TaxonomyCallback {
            override fun onSuccess() { loaded = true }
            override fun onError() = error("taxonomy")
            override fun onNoNetwork() = error("taxonomy")
        }, application.api)
        idleUntil { loaded }
        val info = openFromDetail(101, R.id.sight_detail_menu_info)
        val text = { id: Int -> info.findViewById<TextView>(id).text.toString() }
        assertEquals("redaktion", text(R.id.sight_info_author))
        assertEquals("Sakralbauten", text(R.id.sight_info_category))
        assertEquals("Barock", text(R.id.sight_info_tags))
        assertEquals("Creative Commons BY", text(R.id.sight_info_license))
        assertEquals("unbekannt", text(R.id.sight_info_overlay_author))
        assertEquals("Creative Commons BY-SA", text(R.id.sight_info_overlay_license))
    }

    @Test
    fun textShowsTeaserAndText() {
        val html = shadowOf(openFromDetail(101, R.id.text_button).findViewById<WebView>(R.id.sight_text_web_view))
            .lastLoadDataWithBaseURL.data
        assertTrue(html.contains("Die Saalkirche") && html.contains("<hr/><p>Die Saalkirche") && html.contains("Erbaut um 1732"))
    }

    @Test
    fun zoomShowsTheBaseImage() {
        val zoom = openFromDetail(101, R.id.zoom_in_button)
        idleUntil { zoom.findViewById<ImageView>(R.id.touch_image_view).drawable != null }
    }
}

/** The views of a type in the window, in layout order. */
inline fun <reified T : View> View.findViewsOfType(): List<T> = allViews().filterIsInstance<T>()

fun View.allViews(): List<View> =
    listOf(this) + ((this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).allViews() } } ?: emptyList())
