/*
 * Tests the navigation screen and the sight map, both opened from the sight detail. The navigation
 * test swaps in a SightApi that records every requested URL. It builds the navigation activity
 * step by step so that a location fix exists before the screen starts. It then checks the drawn
 * route, the distance in the title, that the chosen travel mode is kept, the vibration on arrival
 * and the result of the finish button. The map test checks that every visible bottom-menu button
 * has a click listener and that the map draws the viewing-direction wedge from the sight's
 * position.
 */
package sight

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.LocationManager
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil
import app.sight.ApiClient.ObjectCallback
import app.sight.SightApi
import com.quadatec.futurehistory.FutureHistoryApplication
import com.quadatec.futurehistory.sight.SightMapActivity
import com.quadatec.futurehistory.sight.SightNavigationActivity
import com.quadatec.futurehistory.taunusstein.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.gms.StubLocation
import stubs.gms.StubMaps
import testing.Backend
import testing.app
import testing.idleUntil
import testing.launch
import testing.nextStartedIntent
import testing.resetSingletons

@RunWith(RobolectricTestRunner::class)
class SightMapNavigationTest {
    @Before
    fun setUp() {
        Backend.start()
        resetSingletons()
        bindableAudioService()
        // Fine location is granted up front so the screens can read locations without a permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @Test
    fun navigationDrawsTheRouteShowsTheDistanceAndReportsArrival() {
        // single() throws unless exactly one sight comes back.
        val sight = loadSights(101).single()
        val routes = ArrayList<String>()
        (app as FutureHistoryApplication).api = object : SightApi(app) {
            // Records each URL and then delegates, so requests behave as before; it is installed
            // before the detail opens so the navigation screen uses it.
            override fun requestObject(apiUrl: String, callback: ObjectCallback?) { routes += apiUrl; super.requestObject(apiUrl, callback) }
        }
        openDetail(listOf(sight)).findViewById<View>(R.id.sight_detail_menu_directions).performClick()
        // Each activity has its own platform LocationManager under Robolectric: the run's location
        // (StubLocation) is fed to the navigation screen's one, with both providers on as on a phone
        val controller = Robolectric.buildActivity(SightNavigationActivity::class.java, nextStartedIntent()).create()
        val platform = shadowOf(controller.get().getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        platform.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // Stores the position in StubLocation, then delivers that location to the platform manager
        // as a GPS fix.
        val moveTo = { lat: Double, lng: Double ->
            StubLocation.set(lat, lng)
            platform.simulateLocation(StubLocation.current().apply { provider = LocationManager.GPS_PROVIDER })
        }
        // 0.002 degrees of latitude is about 222 m, so the start lies a few hundred metres
        // south-west of the sight.
        val origin = LatLng(sight.latitude - 0.002, sight.longitude - 0.002)
        moveTo(origin.latitude, origin.longitude)
        // Finishes the lifecycle that create() began, now that a fix exists.
        val navigation = controller.start().postCreate(null).resume().visible().get()

        idleUntil { StubMaps.lastMap()?.let { StubMaps.polylines(it).isNotEmpty() } == true }
        val route = StubMaps.polylines(StubMaps.lastMap()).single().points
        // The stub directions answer gives a three-point route whose ends must lie within 2 m of
        // the origin and of the sight.
        assertEquals(3, route.size)
        assertTrue(SphericalUtil.computeDistanceBetween(route.first(), origin) < 2)
        assertTrue(SphericalUtil.computeDistanceBetween(route.last(), LatLng(sight.latitude, sight.longitude)) < 2)
        // toInt truncates, so a distance of 287.9 m shows as 287 m.
        val distance = SphericalUtil.computeDistanceBetween(origin, LatLng(sight.latitude, sight.longitude)).toInt()
        assertEquals("Alte Kirche ($distance m)", navigation.findViewById<TextView>(R.id.toolbar_title).text)

        // the travel mode picked stays for the routes of later fixes
        navigation.findViewById<View>(R.id.navigation_by_bike).performClick()
        // 0.00005 degrees of latitude is about 5.6 m, close enough for the screen to show the
        // arrival info.
        moveTo(sight.latitude + 0.00005, sight.longitude)
        idleUntil { navigation.findViewById<View>(R.id.navigation_bottom_info).visibility == View.VISIBLE }
        // The route requested after the new fix must still use bike mode.
        assertTrue(routes.last().contains("mode=bicycling"))
        // The shadow Vibrator keeps the duration of the last vibration.
        assertEquals(500L, shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).milliseconds)
        navigation.findViewById<View>(R.id.navigation_bottom_button).performClick()
        // The finish button sets RESULT_OK and closes the screen.
        assertEquals(Activity.RESULT_OK, shadowOf(navigation).resultCode)
        assertTrue(navigation.isFinishing)
    }

    @Test
    fun sightMapFromTheDetailShowsTheViewingDirectionWedge() {
        val sight = loadSights(101).single()
        val menu = openDetail(listOf(sight)).findViewById<ViewGroup>(R.id.sight_detail_bottom_menu)
        // every button the bottom menu shows has an action
        assertTrue((0 until menu.childCount).map(menu::getChildAt).filter { it.visibility != View.GONE }.all { it.hasOnClickListeners() })
        menu.findViewById<View>(R.id.map_button).performClick()
        val intent = nextStartedIntent()!!
        assertEquals(SightMapActivity::class.java.name, intent.component!!.className)
        launch(intent)
        idleUntil { StubMaps.lastMap()?.let { StubMaps.polygons(it).isNotEmpty() } == true }
        // The polygon must be the only one on the map; its first three points are the centre and
        // the two outer corners.
        val (center, left, right) = StubMaps.polygons(StubMaps.lastMap()).single().points
        assertEquals(LatLng(sight.latitude, sight.longitude), center)
        // viewDirection 137° with an angle of 40°: the wedge spans 117° to 157°, 50 m long
        assertEquals(117.0, (SphericalUtil.computeHeading(center, left) + 360) % 360, 0.5)
        // computeHeading returns values from -180 to 180; adding 360 and taking the remainder by
        // 360 maps -90 to 270 and leaves 157 as it is.
        assertEquals(157.0, (SphericalUtil.computeHeading(center, right) + 360) % 360, 0.5)
        // The wedge length is measured from the centre to a corner, with a tolerance of 0.5 m.
        assertEquals(50.0, SphericalUtil.computeDistanceBetween(center, right), 0.5)
    }
}
