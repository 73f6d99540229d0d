/*
 * Drives the main screen on an 800×1200 dp configuration, where the grid button shows, with the
 * map read and driven through StubMaps. One test walks the whole flow. The saved bounds load three
 * sights as markers, and a marker opens the card, which next, previous and close move through. The
 * grid opens and closes with back. Two tours are chosen through the tour list's activity result
 * and draw their routes, back clears the route, and panning away loads the sights there.
 * StubMaps.settle follows each UI step so map callbacks run before the next check.
 */
package main

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.di.DependencyFactory
import app.media.cache.MediaCache
import app.ui.adapter.ThumbSightAdapter
import billing.BillingSkuCache
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.quadatec.futurehistory.FutureHistoryApplication
import com.quadatec.futurehistory.main.MainActivityBase
import com.quadatec.futurehistory.taunusstein.R
import com.quadatec.futurehistory.tour.list.TourListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.gms.StubMaps
import testing.Backend
import testing.Screens
import testing.app
import testing.idleUntil
import testing.resetSingletons

/** The main screen: the area's sights on the map, the thumb list and card, the grid, a tour and its route. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1200dp")
class MainScreenTest {
    /**
     * Positions of the three sights inside the saved bounds; markers and tour 1's route are
     * compared with them exactly.
     */
    private val church = LatLng(50.14312, 8.15205)
    private val townHall = LatLng(50.14405, 8.15362)
    private val park = LatLng(50.1452, 8.1514)

    @get:Rule
    val screens = Screens()

    @Before
    fun setUp() {
        Backend.start()
        resetSingletons()
        // Location permission is granted before any screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun positions(map: GoogleMap) = StubMaps.markers(map).map { it.position }.toSet()

    /**
     * Fails unless exactly one polyline is drawn; points are rounded to five decimals, e.g.
     * 50.143121 gives round(5014312.1) / 1e5 = 50.14312, so they equal the constants.
     */
    private fun route(map: GoogleMap) = StubMaps.polylines(map).single().points
        .map { LatLng(Math.round(it.latitude * 1e5) / 1e5, Math.round(it.longitude * 1e5) / 1e5) }

    /** The title on the open card, or null when the list shows thumbs only. */
    private fun card(list: RecyclerView): TextView? = (0 until list.childCount).map { list.getChildAt(it) }
        .firstOrNull { it.findViewById<View>(R.id.sight_expanded_close)?.isShown == true }?.findViewById(R.id.sight_thumb_title)

    /**
     * Clicks a button on the open card, found through the title's parent; with no card open the !!
     * fails.
     */
    private fun RecyclerView.tap(id: Int) {
        (card(this)!!.parent as View).findViewById<View>(id).performClick()
        StubMaps.settle()
    }

    /** Opens the tour list (from the toolbar or the drawer) and comes back with tour [id] chosen there. */
    private fun chooseTour(activity: Activity, from: Int, id: Int) {
        // The click must start TourListActivity for a result.
        activity.findViewById<View>(from).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(TourListActivity::class.java.name, started.intent.component!!.className)
        val repository = DependencyFactory.createTourRepository(app as FutureHistoryApplication)
        // When the tour isn't loaded yet, the tour list is fetched and awaited so the result below
        // carries the tour rather than null.
        if (repository.getTourById(id) == null) repository.getToursLiveData(true).let { tours -> idleUntil { tours.value != null } }
        // Hands the chosen tour back under the "tour" extra, as the tour list's result.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("tour", repository.getTourById(id)))
        StubMaps.settle()
    }

    @Test
    fun sightsCardGridTourAndReload() {
        // A later start: the tour list was shown once, and the map returns to the old town as left.
        MediaCache(app).writeFlag(true)
        (app as FutureHistoryApplication).settings.saveUserBounds(LatLngBounds(LatLng(50.1425, 8.1505), LatLng(50.146, 8.1545)))
        val activity = screens.open(MainActivityBase.createIntent(app, false))
        val map = StubMaps.lastMap()!!
        // settle runs inside the wait so each poll lets pending map callbacks run.
        idleUntil { StubMaps.settle(); positions(map) == setOf(church, townHall, park) }

        val list = activity.findViewById<RecyclerView>(R.id.sight_list_recycler_view)
        val thumbs = list.adapter as ThumbSightAdapter
        StubMaps.clickMarker(map, StubMaps.markers(map).first { it.position == church })
        StubMaps.settle()
        assertTrue(card(list)!!.text.startsWith("Alte Kirche"))
        // 101 is the church's sight id; the neighbour is the next thumb, or the previous one when
        // the church is last, e.g. with 3 items and at = 2 it is item 1 and the previous button is
        // tapped.
        val at = thumbs.findPosition(101)
        val neighbour = thumbs.getItem(if (at + 1 < thumbs.itemCount) at + 1 else at - 1)!!
        list.tap(if (at + 1 < thumbs.itemCount) R.id.sight_expanded_next else R.id.sight_expanded_previous)
        assertTrue(card(list)!!.text.startsWith(neighbour.getTitle("de")))
        // Tapping the opposite button returns to the church.
        list.tap(if (at + 1 < thumbs.itemCount) R.id.sight_expanded_previous else R.id.sight_expanded_next)
        assertTrue(card(list)!!.text.startsWith("Alte Kirche"))
        list.tap(R.id.sight_expanded_close)
        assertNull(card(list))

        // The grid's button shows on tablets only; its click is what the code offers.
        val grid = activity.findViewById<View>(R.id.sight_grid_layout)
        activity.findViewById<View>(R.id.sight_open_grid_textview_button).performClick()
        assertEquals(View.VISIBLE, grid.visibility)
        // Three grid items, the same sights as the markers.
        assertEquals(3, activity.findViewById<RecyclerView>(R.id.sight_grid_recycler_view).adapter!!.itemCount)
        activity.onBackPressed()
        StubMaps.settle()
        assertEquals(View.GONE, grid.visibility)

        // Tour 1 brings its stored KML route; tour 2 (bought here) has none and gets the Directions route.
        chooseTour(activity, R.id.nav_my_downloads, 1)
        // The stored route runs through the three sights in order.
        assertEquals(listOf(church, townHall, park), route(map))
        // The tour's SKU is owned before it is chosen, so tour 2 counts as bought.
        BillingSkuCache.ownedSkusState.value = setOf("tour_2_full")
        chooseTour(activity, R.id.toolbar_button_tours, 2)
        // The Directions route arrives asynchronously.
        idleUntil { StubMaps.polylines(map).isNotEmpty() }
        assertEquals(setOf(LatLng(50.1513, 8.1648), LatLng(50.1498, 8.1679), LatLng(50.1485, 8.1631)), positions(map))
        // The middle point, 50.1485 N 8.1648 E, pairs the first point's longitude with the last
        // point's latitude.
        assertEquals(listOf(LatLng(50.1513, 8.1648), LatLng(50.1485, 8.1648), LatLng(50.1485, 8.1631)), route(map))
        activity.onBackPressed()
        StubMaps.settle()
        assertTrue(StubMaps.polylines(map).isEmpty())

        // Panning out of the loaded box loads the sights there.
        StubMaps.moveCameraByGesture(map, CameraUpdateFactory.newLatLngZoom(LatLng(50.1355, 8.139), 16.5f))
        // 50.1352 N lies south of the saved bounds (50.1425 to 50.146 N), so its marker shows only
        // after the panned area loads.
        idleUntil { StubMaps.settle(); LatLng(50.1352, 8.1401) in positions(map) }
    }
}
