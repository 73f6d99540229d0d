/*
 * Tests the sight detail screen and the screens it opens. The first test loads two sights and
 * checks the compare slider, touch handling that gives swiping back to the pager, the next button,
 * sharing and the result that back returns. The other tests open the info, text and zoom screens
 * through openFromDetail and check what each one shows. The field helper reads fields by
 * reflection so the tests can wait until the compare view holds both bitmaps.
 */
package sight

import data.loadTaxonomy
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import app.model.Sight
import com.quadatec.futurehistory.FutureHistoryApplication
import com.quadatec.futurehistory.taunusstein.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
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
import widget.EyeMenu

@RunWith(RobolectricTestRunner::class)
class SightDetailTest {
    @Before
    fun setUp() {
        Backend.start()
        resetSingletons()
        // Registers the AudioService binder so that the screens' bind calls reach it.
        bindableAudioService()
    }

    /**
     * The cast is unchecked, so a wrong T fails only where the value is used; getDeclaredField
     * sees only fields declared on the object's own class and throws if the name is not there.
     */
    private fun <T> field(target: Any, name: String): T? =
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target) as T?

    @Test
    fun detailShowsSightsWithCompareSliderSharesAndReturnsCurrentSight() {
        // Opens at page 0, so sight 101 shows first.
        val activity = openDetail(loadSights(101, 102))
        val pager = activity.findViewById<ViewPager2>(R.id.pager)
        // A lambda, so each call walks the view tree again; the CompareView may not exist yet when
        // the wait starts.
        val compare = { activity.window.decorView.allViews().filterIsInstance<CompareView>().firstOrNull() }
        // the base and overlay images come from the stub server, which answers only with the auth header
        idleUntil { compare()?.let { field<Bitmap>(it, "baseBitmap") != null && field<Bitmap>(it, "overlayBitmap") != null } == true }
        assertTrue(visibleTexts(activity).first().startsWith("Alte Kirche"))
        // a drag on the compare handle that the parent cancels gives swiping back to the pager
        val handle = activity.window.decorView.allViews().filterIsInstance<EyeMenu>().first()
        // Sends down, move and cancel at (5, 5) in turn; after the cancel the pager must accept
        // swipes again.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL)) {
            handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5f, 5f, 0))
        }
        assertTrue(pager.isUserInputEnabled)

        activity.findViewById<View>(R.id.sight_next).performClick()
        // Waits for both the page index and the new title, since the text can update after the
        // page changes.
        idleUntil { pager.currentItem == 1 && visibleTexts(activity).first().startsWith("Altes Rathaus") }

        activity.findViewById<View>(R.id.sight_detail_menu_share).performClick()
        val share = nextStartedIntent()!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared link names the sight on the current page, 102, not the first one.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/node/102"))

        activity.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // Back returns RESULT_OK with the current Sight under "currentSight"; the id 102 shows
        // that the result follows the page shown.
        assertEquals(102, (shadowOf(activity).resultIntent.getSerializableExtra("currentSight") as Sight).sightId)
    }

    /** Opens the sight detail of a sight and follows the screen a tap on one of its views starts. */
    private fun openFromDetail(sightId: Int, viewId: Int): Activity {
        openDetail(loadSights(sightId)).findViewById<View>(viewId).performClick()
        // launch throws if the click started no activity, because of the !!.
        return launch(nextStartedIntent()!!)
    }

    @Test
    fun infoShowsAuthorLicencesAndCategoriesFromTheTaxonomy() {
        val application = app as FutureHistoryApplication
        // The taxonomy has to be loaded before the info screen opens, since the category and tag
        // names are read from it.
        assertEquals("success", loadTaxonomy())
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
        // The shadow WebView keeps the data of the last loadDataWithBaseURL call, which holds the
        // page's HTML.
        val html = shadowOf(openFromDetail(101, R.id.text_button).findViewById<WebView>(R.id.sight_text_web_view))
            .lastLoadDataWithBaseURL.data
        // the teaser, a rule, then the text
        assertTrue(html.contains("den Ortskern.<hr/><p>Die Saalkirche"))
    }

    @Test
    fun zoomShowsTheBaseImage() {
        val zoom = openFromDetail(101, R.id.eye_zoom_button)
        // There is no assert: the test passes once a drawable appears, and idleUntil throws after
        // its 15 s timeout otherwise.
        idleUntil { zoom.findViewById<ImageView>(R.id.touch_image_view).drawable != null }
    }
}
