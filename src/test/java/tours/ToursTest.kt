/*
 * Robolectric tests for the tour list, tour detail and purchase screens, driven through their
 * visible texts. click finds a shown TextView by its exact text and clicks its nearest clickable
 * ancestor. openTourList launches the plain list and idles until a known tour title appears.
 * Before each test, setUp calls Backend.start() and resetSingletons() and marks the main tutorial
 * finished. The first test starts its own StubServer on a folder with extra tours, then stops it
 * and calls Backend.start() again.
 */
package tours

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.context.ContextHolder
import app.model.Tour
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.quadatec.futurehistory.FutureHistoryApplication
import com.quadatec.futurehistory.start.StartActivity
import com.quadatec.futurehistory.taunusstein.R
import com.quadatec.futurehistory.tour.list.TourGridFragment
import com.quadatec.futurehistory.tour.list.TourListActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import preferences.LegalPreferences
import stubs.billing.ShadowBillingClient
import stubs.gms.StubMaps
import stubserver.StubServer
import testing.*
import tutorial.TutorialPreferences
import java.nio.file.Files
import java.nio.file.Paths

/** Clicks the view that shows [text] (or the clickable view around it). */
internal fun click(activity: Activity, text: String) {
    // Searches depth-first in child order, and the first shown TextView whose whole text equals
    // text wins, so a duplicate label further on is never reached.
    fun find(v: View): View? = if (v is TextView && v.text.toString() == text && v.isShown) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    // On a miss, the error lists the texts that are visible, which shows what the screen held
    // instead.
    var view = find(activity.window.decorView) ?: error("'$text' not in ${visibleTexts(activity)}")
    // Climbs to the nearest clickable ancestor, so a title inside a card clicks the card itself.
    while (!view.isClickable) view = view.parent as View
    view.performClick()
    settle(100)
}

/** The tour list as the main screen's tours button opens it, once the stub server's tours are in. */
internal fun openTourList(): Activity = launch(TourListActivity.createIntent(app, -1, -1))
    .also { list -> idleUntil { "Rundgang Ortskern" in visibleTexts(list) } }

/** The tour screens: list and category grid, detail with start, end and location lock, purchase. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ToursTest {
    @get:Rule val screens = Screens()

    @Before fun setUp() {
        Backend.start()
        resetSingletons()
        TutorialPreferences(app).setHasFinishedMainTutorial(true)
    }

    @Test fun listShowsSectionsAndCategoryOpensItsGrid() {
        // Six more tours in tour 1's category, so that its section ends in the card that opens its grid.
        val data = Paths.get(StubServer.DEFAULT_DATA).toAbsolutePath()
        // StubServer.loadData reads sights.json, tours.json and taxonomy.json from this folder and
        // serves media from its media subfolder. Three of them are linked to the default data, and
        // only tours.json is rewritten.
        val dir = Files.createTempDirectory("stub-data")
        listOf("media", "sights.json", "taxonomy.json").forEach { Files.createSymbolicLink(dir.resolve(it), data.resolve(it)) }
        // Each copy is made through toString, so put changes a new object and not tour 0. Ids 11
        // to 16 give six tours that keep tour 0's sights and every other field.
        val tours = JSONArray(Files.readString(data.resolve("tours.json")))
        (11..16).forEach { tours.put(JSONObject(tours.getJSONObject(0).toString()).put("id", it).put("title", "Rundgang $it")) }
        Files.writeString(dir.resolve("tours.json"), tours.toString())
        // Port 0 takes any free port, and baseUrl() then carries that port and the /api/1_0
        // prefix.
        val server = StubServer.start(0, dir)
        System.setProperty("api.base.url", server.baseUrl())
        try {
            (app as FutureHistoryApplication).settings.saveUserBounds(LatLngBounds(LatLng(50.13, 8.13), LatLng(50.16, 8.17)))
            val list = openTourList()
            val texts = visibleTexts(list)
            assertTrue(texts.containsAll(listOf("In der Nähe:", "Architektur:", "Kirchen:", "Burg und Mühle", "Industrie:", "Entdeckerpfad Süd")))

            // Assumes the container's second child is the Architektur section; the grid title
            // asserted below confirms which category opened.
            val architecture = list.findViewById<ViewGroup>(R.id.tourlist_container).getChildAt(1)
            val cards = architecture.findViewById<RecyclerView>(R.id.tourListRecyclerView)
            // RecyclerView only keeps holders for laid-out positions, so the seventh card is
            // scrolled in first. Otherwise findViewHolderForAdapterPosition gives null and the !!
            // throws.
            cards.scrollToPosition(6)
            settle(100)
            cards.findViewHolderForAdapterPosition(6)!!.itemView.performClick()
            settle(100)
            val grid = (list as TourListActivity).supportFragmentManager.findFragmentById(R.id.fragmentContainer) as TourGridFragment
            assertEquals("Architektur", visibleTexts(list).first())
            // Seven grid items: the six copies plus the tour they were made from.
            assertEquals(7, grid.requireView().findViewById<RecyclerView>(R.id.toursGridRecyclerView).adapter!!.itemCount)
        } finally {
            // Runs even when an assertion fails, so this server always stops before
            // Backend.start() runs again as in setUp.
            server.stop()
            Backend.start()
        }
    }

    @Test fun detailStartsAndEndsATourAndShowsLocationLock() {
        val list = openTourList()
        click(list, "Rundgang Ortskern")
        val texts = visibleTexts(list)
        assertTrue(texts.containsAll(listOf("Dauer 0,5 h", "Länge 620 m", "Alte Kirche (2021)", "Altes Rathaus (2021)", "Stadtpark (2021)")))
        assertTrue(texts.any { it.startsWith("Ein kurzer kostenloser Spaziergang") })
        click(list, "Tour starten")
        // Starting a tour finishes the screen with RESULT_OK and returns the chosen Tour, id 1, in
        // the extra "tour".
        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
        assertEquals(1, (shadowOf(list).resultIntent.getSerializableExtra("tour") as Tour).id)

        // The selected tour, as the main screen opens it: it can be continued or ended.
        val selected = launch(TourListActivity.createIntent(app, 1, 1))
        // Ending the selected tour also answers RESULT_OK, but the result carries no tour extra.
        click(selected, "Tour beenden")
        assertTrue(selected.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(selected).resultCode)
        assertEquals(null, shadowOf(selected).resultIntent.getSerializableExtra("tour"))

        // Opens tour 3's detail directly, which stays without a start button until
        // ContextHolder.unlock(3) below.
        val locked = launch(TourListActivity.createIntent(app, 3, -1))
        settle(100)
        assertTrue(visibleTexts(locked).containsAll(listOf("Wird vor Ort freigeschaltet", "Zum Start der Tour")))
        assertFalse("Tour starten" in visibleTexts(locked))
        // The start button must appear in the same open activity, without a relaunch.
        ContextHolder(app).unlock(3)
        idleUntil { "Tour starten" in visibleTexts(locked) }
        assertTrue("Freigeschaltet" in visibleTexts(locked))
    }

    @Test fun rotationKeepsTheOpenScreenAndListsEachTourOnce() {
        (app as FutureHistoryApplication).settings.saveUserBounds(LatLngBounds(LatLng(50.13, 8.13), LatLng(50.16, 8.17)))
        val rotated = screens.controller(TourListActivity.createIntent(app, -1, -1))
        idleUntil { "Rundgang Ortskern" in visibleTexts(rotated.get()) }
        val list = visibleTexts(rotated.get())
        // recreate() rebuilds the activity as a rotation does. The texts must match in order, so
        // no section or tour appears twice.
        rotated.recreate()
        settle(100)
        assertEquals(list, visibleTexts(rotated.get()))

        click(rotated.get(), "Rundgang Ortskern")
        // With the detail open, a recreate must keep the detail rather than fall back to the list.
        rotated.recreate()
        settle(100)
        assertTrue("Tour starten" in visibleTexts(rotated.get()))
    }

    @Test fun commercialTourSellsAtTheStorePriceAndStaysLockedUnpaid() {
        // The loading screen asks the store for the tours' products; the main screen shows the area.
        LegalPreferences(app).isLegalHomeScreenShown = true
        (app as FutureHistoryApplication).settings.saveUserBounds(LatLngBounds(LatLng(50.142, 8.15), LatLng(50.152, 8.169)))
        // The start screen finishes and starts the main screen, and nextStartedIntent hands that
        // intent to screens.open.
        launch(StartActivity.createIntent(app)).also { start -> idleUntil { start.isFinishing } }
        val main = screens.open(nextStartedIntent()!!)
        // A lambda, so each call settles the map again and reads its markers afresh.
        val markers = { StubMaps.settle(); StubMaps.markers(StubMaps.lastMap()!!).map { it.position } }
        idleUntil { LatLng(50.14312, 8.15205) in markers() }
        // This point lies inside the saved bounds (50.142–50.152, 8.15–8.169), so the missing
        // marker is not due to the area.
        assertFalse(LatLng(50.1513, 8.1648) in markers())

        main.findViewById<View>(R.id.toolbar_button_tours).performClick()
        val list = launch(nextStartedIntent()!!).also { list -> idleUntil { "Burg und Mühle" in visibleTexts(list) } }
        click(list, "Burg und Mühle")
        // The detail title gains the store's price, 3,99 €, once the product is known.
        idleUntil { "Burg und Mühle (3,99 €)" in visibleTexts(list) }
        val purchase = list.findViewById<TextView>(R.id.purchaseButton)
        assertEquals("Für 3,99 € kaufen", purchase.text.toString())
        click(list, purchase.text.toString())
        // Without payNextFlow, the flow ends unpaid: the purchase button stays and no start button
        // appears.
        settle(300)
        assertTrue(purchase.isShown)
        assertFalse("Tour starten" in visibleTexts(list))

        // Only the test's own call makes the store end the next flow paid.
        ShadowBillingClient.payNextFlow()
        // This second flow is paid, and the start button replaces the purchase button.
        click(list, purchase.text.toString())
        idleUntil { "Tour starten" in visibleTexts(list) }
        assertFalse(purchase.isShown)
    }
}
