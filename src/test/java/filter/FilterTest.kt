/*
 * Checks the filter screen against the map's markers. The main screen opens with stored user
 * bounds and a loaded taxonomy. Each round opens the filter through the toolbar button, edits it,
 * applies it and returns to the main screen, and the markers are then compared as sets of
 * positions. The title lambda is replaced on every round, so assertions read the filter screen
 * that is open. Recycled list rows are simulated by rebinding the ticked row to another position,
 * and the counts must not change.
 */
package filter

import data.loadTaxonomy
import android.Manifest
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.media.cache.MediaCache
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.quadatec.futurehistory.FutureHistoryApplication
import com.quadatec.futurehistory.filter.FilterActivity
import com.quadatec.futurehistory.main.MainActivityBase
import com.quadatec.futurehistory.taunusstein.R
import io.apptik.widget.MultiSlider
import testing.Screens
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.gms.StubMaps
import testing.Backend
import testing.app
import testing.idleUntil
import testing.resetSingletons

/** The filter screen narrows the main screen's sights by category, author and years; reset brings all back. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1200dp")
class FilterTest {
    private val application get() = app as FutureHistoryApplication
    /**
     * Assigned in the test before the first filter call. filter pauses it while the filter screen
     * is open and resumes it after apply.
     */
    private lateinit var main: ActivityController<Activity>

    @get:Rule
    val screens = Screens()
    /**
     * Reads the open filter screen's title; it returns an empty string until filter sets it.
     */
    private var title = { "" }

    @Before
    fun setUp() {
        Backend.start()
        resetSingletons()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Positions of the markers on the last drawn map, as a set, so order and duplicates don't
     * matter.
     */
    private fun markers() = StubMaps.markers(StubMaps.lastMap()!!).map { it.position }.toSet()

    /**
     * Expected positions for sight ids; each id must resolve to a sight, because the let reads it
     * directly.
     */
    private fun at(vararg ids: Int) = ids.map { application.sightsManager.getSightById(it).let { s -> LatLng(s.latitude, s.longitude) } }.toSet()

    /**
     * Collects every compound button under a view, depth first in child order; other leaves give
     * nothing.
     */
    private fun boxes(view: View): List<CompoundButton> = when (view) {
        is CompoundButton -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { boxes(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Opens the filter from the toolbar, does [edit] on it and applies it; the main screen comes back. */
    private fun filter(edit: (FilterActivity) -> Unit) {
        main.get().findViewById<View>(R.id.toolbar_button_filter).performClick()
        // The intent the filter button started, opened below as the filter screen.
        val intent = shadowOf(main.get()).nextStartedActivity
        main.pause()
        val screen = screens.open(intent) as FilterActivity
        title = { screen.findViewById<TextView>(R.id.toolbar_title).text.toString() }
        edit(screen)
        screen.findViewById<View>(R.id.filter_button_apply).performClick()
        // Apply must finish the filter screen before the main screen resumes.
        assertEquals(true, screen.isFinishing)
        main.resume()
        // Settles the stub map so the markers reflect the applied filter.
        StubMaps.settle()
    }

    /**
     * Picks the first box whose label starts with the text. Labels carry counts such as
     * "Sakralbauten (2)", so a prefix without the count still matches after the count changes.
     */
    private fun tick(screen: FilterActivity, label: String) =
        boxes(screen.window.decorView).first { it.text.startsWith(label) }.performClick()

    /** Binds the list's ticked row to the next entry, as the list does with a row it reuses. */
    @Suppress("UNCHECKED_CAST")
    private fun reuseTickedRow(screen: FilterActivity, listId: Int) {
        val list = screen.findViewById<RecyclerView>(listId)
        // The single row whose one box is ticked. It is rebound to the next position, wrapping to
        // 0 after the last: position 3 of 4 becomes 0.
        val row = (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }.first { boxes(it.itemView).single().isChecked }
        (list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).onBindViewHolder(row, (row.bindingAdapterPosition + 1) % list.adapter!!.itemCount)
    }

    @Test
    fun categoryAuthorAndYearsNarrowTheMapAndResetRestoresIt() {
        // The taxonomy loader must report success before the main screen opens.
        assertEquals("success", loadTaxonomy())
        MediaCache(app).writeFlag(true)
        application.settings.saveUserBounds(LatLngBounds(LatLng(50.128, 8.134), LatLng(50.16, 8.161)))
        main = screens.controller(MainActivityBase.createIntent(app, false))
        val all = intArrayOf(101, 102, 103, 301, 302, 401, 402, 403)
        // Waits until sight 403 is known and the markers are exactly the eight ids, settling the
        // stub map between checks.
        idleUntil { StubMaps.settle(); application.sightsManager.getSightById(403) != null && markers() == at(*all) }

        filter { screen ->
            // Nine sights in view (the timber-framed farm is not drawn on the map): the media counts are theirs.
            val labels = boxes(screen.window.decorView).map { it.text.toString() }
            assertEquals(listOf("Mit Audio (5)", "Mit Video (1)", "Mit Bildern (5)"), labels.filter { it.startsWith("Mit ") })
            tick(screen, "Sakralbauten (2)")
            assertEquals("Im Kartenausschnitt: 2 von 9 Sehenswürdigkeiten", title())
            // a reused row leaves the ticked category in the filter
            reuseTickedRow(screen, R.id.filter_categories_rv)
            // The title is unchanged after the rebind.
            assertEquals("Im Kartenausschnitt: 2 von 9 Sehenswürdigkeiten", title())
        }
        assertEquals(at(101, 302), markers())

        filter { screen ->
            tick(screen, "Sakralbauten")
            tick(screen, "heimatverein (2)")
            reuseTickedRow(screen, R.id.filter_authors_rv)
            assertEquals("Im Kartenausschnitt: 2 von 9 Sehenswürdigkeiten", title())
            // Moving thumb 1 of the year slider to 1950 narrows the title to one sight.
            screen.findViewById<MultiSlider>(R.id.filter_year_seekbar).getThumb(1).setValue(1950)
            assertEquals("Im Kartenausschnitt: 1 von 9 Sehenswürdigkeiten", title())
        }
        assertEquals(at(403), markers())

        // Reset is applied like any other edit, bringing back all eight markers.
        filter { screen -> screen.findViewById<View>(R.id.filter_reset).performClick() }
        assertEquals(at(*all), markers())
    }
}
