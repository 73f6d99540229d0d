/*
 * Robolectric tests of the data layer against the stub server that Backend starts. They cover
 * taxonomy and tour loading, the tour cache, sights in a map box with their category filters, a
 * POST with no parameters, and behaviour when the server is stopped. The helpers start an
 * asynchronous load and then wait with idleUntil until a result appears, so each test reads the
 * outcome as a plain value. setUp resets the shared singletons first, so no state carries over
 * from one test to the next.
 */
package data

import app.config.BuildFlavor
import app.di.DependencyFactory
import app.filter.FilterViewModel
import app.locale.LocaleWrapper
import app.model.Tour
import app.network.Resource
import app.sight.AppSettings
import app.sight.OkHttpStack
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import app.sight.SightsManager
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.quadatec.futurehistory.FutureHistoryApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.Backend
import testing.app
import testing.idleUntil
import testing.resetSingletons

/**
 * The test app cast to the app's own Application class, whose settings, api and sightsManager the
 * tests use.
 */
val application get() = app as FutureHistoryApplication

/** Loads the tour list from the server through the repository DependencyFactory builds. */
fun loadTours(fromServer: Boolean = true): Resource<List<Tour>> {
    val live = DependencyFactory.createTourRepository(application).getToursLiveData(fromServer)
    // Live data counts as active only while it has an observer; this empty observer keeps it
    // active so that its load runs.
    live.observeForever { }
    idleUntil { live.value != null }
    // The wait above has already seen a non-null value, so the assertion holds.
    return live.value!!
}

/** Loads the taxonomy as StartActivity does; answers which callback was called. */
fun loadTaxonomy(): String {
    // An empty string means no callback has run yet; each callback sets a different non-empty
    // word, which ends the wait.
    var result = ""
    AppSettings.getInstance().apply { setPrefs(application.settings) }.loadTaxonomy(object : AppSettings.TaxonomyCallback {
        override fun onSuccess() { result = "success" }
        override fun onError() { result = "error" }
        override fun onNoNetwork() { result = "no network" }
    }, application.api)
    idleUntil { result != "" }
    return result
}

/** Issue 3: taxonomy, tours with their sights and the sights in a box, from the stub API server. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    @Before
    fun setUp() {
        resetSingletons()
        // Every activity's first start stores the default language ("de"); the sights manager reads it.
        LocaleWrapper.wrapContext(app)
    }

    @Test
    fun loadsTaxonomyToursAndSightsInABox() {
        Backend.start()
        assertEquals("success", loadTaxonomy())
        assertEquals("Sakralbauten", AppSettings.getInstance().getMap(6)[901])
        assertEquals("Barock", AppSettings.getInstance().getTermMap(3)[33])

        // The cast fails the test at once if the load did not succeed; keying the tours by id
        // makes the checks below independent of list order.
        val tours = (loadTours() as Resource.Success).data!!.associateBy { it.id }
        assertEquals(listOf(1, 2, 3), tours.keys.sorted())
        with(tours.getValue(2)) {
            assertEquals("Burg und Mühle", name)
            assertEquals(Tour.TourType.SELF_GUIDED_COMMERCIAL, type)
            assertEquals("tour_2_full", sku)
            assertEquals(75, durationInMinutes)
            assertEquals(Tour.TravelMode.BY_BIKE, travelMode)
            assertEquals(listOf(201, 202, 203), sights.map { it.sightId })
        }
        assertEquals(Tour.TourType.GEOFENCING, tours.getValue(3).type)
        assertEquals(mapOf("1301" to 301, "1302" to 302, "1303" to 303), tours.getValue(3).audioTransmitCodes)
        with(tours.getValue(1).sights[0]) {
            assertEquals("Alte Kirche", getTitle("de"))
            assertEquals(50.14312, latitude, 0.0)
            assertTrue(baseImage.url, baseImage.url.endsWith("/media/sight-101-base.png"))
        }
        // A second read comes from the cache the first one stored.
        assertEquals(3, (loadTours(fromServer = false) as Resource.Success).data!!.size)

        // The box holds 101-103, 201-203 and 401; the sights of the unbought tour 2 stay out of view.
        val manager = application.sightsManager
        var loaded = false
        manager.setListener(object : SightsManager.SightsListener {
            override fun onLoaded() { loaded = true }
            override fun onChanged() {}
        })
        // The corners are given south-west first, then north-east; the same box is passed for both
        // bounds.
        val box = LatLngBounds(LatLng(50.140, 8.150), LatLng(50.152, 8.170))
        manager.loadSightsInBounds(box, box)
        idleUntil { loaded }
        assertEquals(setOf(101, 102, 103, 401), manager.filteredSights.map { it.sightId }.toSet())
        // The filter screen lists the categories of the sights in view, named from the taxonomy.
        val categories = FilterViewModel(BuildFlavor, manager.filter, manager, AppSettings.getInstance()).getCategoryFilters()
        // Four sights in view, each in a different category, give four entries that count one
        // each.
        assertEquals(mapOf("Sakralbauten" to 1, "Öffentliche Bauten" to 1, "Gärten und Parks" to 1, "Industrie und Technik" to 1),
            categories.associate { it.name to it.count })
    }

    @Test
    fun postWithoutParametersIsSent() {
        // The stub refuses POST on this path with status 405, so receiving that status shows that
        // the request without parameters was sent and answered.
        val post = StringRequest(Request.Method.POST, Backend.start().baseUrl() + "/tour/all", {}, {})
        assertEquals(405, OkHttpStack(null).executeRequest(post, emptyMap()).statusCode)
    }

    @Test
    fun serverDownGivesErrorOrNoNetwork() {
        Backend.start()
        // Stopping the server right after starting it leaves a base URL that nothing answers on.
        Backend.stop()
        assertEquals("error", loadTaxonomy())
        val tours = loadTours()
        // This test makes no earlier load, so no cached tours exist and the no-network result
        // carries an empty list.
        assertTrue(tours is Resource.NoNetwork && tours.data!!.isEmpty())
        var sight = ""
        application.sightsManager.loadSightById(101, object : SightsManager.SightLoadCallback {
            override fun onSuccess() { sight = "success" }
            override fun onError() { sight = "error" }
            override fun onNoNetwork() { sight = "no network" }
        })
        idleUntil { sight != "" }
        assertEquals("error", sight)
    }
}
