/*
 * Shares the setup used by the location tests here and by GameTest. It checks geofence
 * notifications for the selected tour's sights, the unlocking of a location-locked tour, distances
 * from a satellite-only fix, and the location client's updates with and without permission. The
 * tests move the device with StubLocation and wait for screens, notifications and the stub map to
 * follow. The reminder test selects a tour by handing the main screen a tour-list result. It then
 * starts SightGeofencingService with the command the screen sent and checks that the visit is
 * stored and the marker redrawn.
 */
package location

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.view.View
import app.di.DependencyFactory
import app.map2.MapMarkerHelper
import app.media.cache.MediaCache
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.quadatec.futurehistory.FutureHistoryApplication
import com.quadatec.futurehistory.geofencing.reminder.service.SightGeofencingService
import com.quadatec.futurehistory.main.MainActivityBase
import com.quadatec.futurehistory.sight.detail.SightDetailActivity
import com.quadatec.futurehistory.taunusstein.R
import com.quadatec.futurehistory.tour.list.TourListActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import testing.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.gms.StubLocation
import stubs.gms.StubMaps
import testing.Backend
import testing.app
import testing.idleUntil
import testing.resetSingletons
import testing.settle
import testing.visibleTexts
import tutorial.TutorialPreferences
import kotlin.time.Duration.Companion.seconds

/** Sight reminders of the selected tour, and tours that the user's location unlocks. */
/**
 * Notifications allowed and location on (satellites and network), the tutorial and
 * the first start's tour list behind, the tours loaded from the stub server.
 */
internal fun allowNotificationsAndLoadTours() {
    Backend.start()
    resetSingletons()
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    // The network provider is switched on; thumbsShowDistancesWithSatellitesOnly switches it off
    // again.
    shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    MediaCache(app).writeFlag(true)
    TutorialPreferences(app).setHasFinishedMainTutorial(true)
    // Waits until the tour repository's live data has a value, so the tours are loaded before any
    // screen opens.
    DependencyFactory.createTourRepository(app as FutureHistoryApplication).getToursLiveData(true).let { tours -> idleUntil { tours.value != null } }
}

/** Opens the main screen and allows what its location prompt asks for, as the system's dialog answers it. */
internal fun openMainAllowingLocation(screens: Screens): Activity {
    val main = screens.open(MainActivityBase.createIntent(app, false))
    // The last permission request the main screen made.
    val prompt = shadowOf(main).lastRequestedPermission
    shadowOf(app).grantPermissions(*prompt.requestedPermissions)
    // Each requested permission is granted first. The result then carries one GRANTED per
    // permission, so two permissions give two entries.
    main.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, IntArray(prompt.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
    return main
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1200dp")
class LocationTest {
    private val application get() = app as FutureHistoryApplication
    /**
     * A new repository from the factory on each read.
     */
    private val repository get() = DependencyFactory.createTourRepository(application)

    @get:Rule
    val screens = Screens()

    @Before
    fun setUp() {
        allowNotificationsAndLoadTours()
        // Stored map bounds that contain the starting position at 50.1440, 8.1520 but not the
        // trail position used later.
        application.settings.saveUserBounds(LatLngBounds(LatLng(50.1425, 8.1505), LatLng(50.146, 8.1545)))
    }

    @Test
    fun nearSightOfSelectedTourIsNotifiedStoredVisitedAndOpensItsDetail() {
        StubLocation.set(50.1440, 8.1520)
        val main = openMainAllowingLocation(screens)
        main.findViewById<View>(R.id.toolbar_button_tours).performClick()
        val tourList = shadowOf(main).nextStartedActivityForResult
        // Tour 1 is handed back as the list's result, as if picked; after this the screen sends
        // the geofencing command taken below.
        shadowOf(main).receiveResult(tourList.intent, Activity.RESULT_OK, Intent().putExtra("tour", repository.getTourById(1)))
        val service = screens.start(SightGeofencingService::class.java, startedService())
        val map = StubMaps.lastMap()!!
        // What a marker's picture was drawn from.
        fun drawn(bitmap: Any?) = shadowOf(bitmap as Bitmap).description
        val visited = drawn(MapMarkerHelper.createVisitedBitmap(main))
        val townHallVisited = { StubMaps.markers(map).any { it.position == LatLng(50.14405, 8.15362) && drawn(StubMaps.icon(it)!!.source) == visited } }
        StubMaps.settle()
        assertFalse(townHallVisited())

        StubLocation.set(50.14407, 8.15364) // a few metres from the old town hall (102)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The notification id is the sight's id, 102.
        idleUntil { notifications.getNotification(102) != null }
        // The visit is stored: the first value of the visited-sights flow is just [102].
        assertEquals(listOf(102), runBlocking { DependencyFactory.createGetVisitedSights(application)().first() })
        // The town hall's marker turns to the visited picture once the map settles.
        idleUntil { StubMaps.settle(); townHallVisited() }
        val detail = screens.open(shadowOf(notifications.getNotification(102).contentIntent).savedIntent)
        assertTrue(detail is SightDetailActivity)
        idleUntil { visibleTexts(detail).any { it.startsWith("Altes Rathaus") } }

        // Ending the tour stops the service.
        main.onBackPressed()
        // The command sent when the tour ended goes to the same service with start id 2, and it
        // must stop itself.
        service.withIntent(startedService()).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    /**
     * Skips queued commands until this service's one; with none left, first throws
     * NoSuchElementException.
     */
    private fun startedService(): Intent = generateSequence { shadowOf(application).nextStartedService }
        .first { it.component!!.className == SightGeofencingService::class.java.name }

    @Test
    fun lockedTourUnlocksOnlyInsideItsBounds() {
        StubLocation.set(50.1440, 8.1520) // the old town, outside the discovery trail
        openMainAllowingLocation(screens)
        settle()
        val tour = screens.open(TourListActivity.createIntent(app, 3, -1))
        val start = tour.findViewById<View>(R.id.startTourButton)
        val navigate = tour.findViewById<View>(R.id.navigateToTourButton)
        idleUntil { navigate.visibility == View.VISIBLE }
        // Outside the trail only the way to the tour shows.
        assertEquals(View.GONE, start.visibility)

        StubLocation.set(50.1360, 8.1390) // between the trail's sights
        idleUntil { start.visibility == View.VISIBLE }
        // Inside, the start button shows and the navigation button hides.
        assertEquals(View.GONE, navigate.visibility)
    }

    @Test
    fun thumbsShowDistancesWithSatellitesOnly() {
        // Network is off, so only the satellite provider can give a fix.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val main = screens.open(MainActivityBase.createIntent(app, false))
        val church = { visibleTexts(main).firstOrNull { it.startsWith("Alte Kirche") } }
        // Waits for the church's thumb to show, settling the map between checks.
        idleUntil { StubMaps.settle(); church() != null }
        // a satellite fix at the old church, as the screen's location manager gets it
        shadowOf(main.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER)
            .apply { latitude = 50.14312; longitude = 8.15205; time = System.currentTimeMillis() })
        // The thumb text then ends in a distance in metres.
        idleUntil { church()!!.endsWith(" m") }
    }

    @Test
    fun locationUpdatesEndWithoutPermissionAndEachCollectionStartsWithThePosition() {
        val client = DependencyFactory.createLocationClient(app)
        StubLocation.set(50.1440, 8.1520)
        // without the location permission the updates end with no position
        assertNull(runBlocking { client.getLocationUpdates(1.seconds).firstOrNull() })
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // the device stays where it is: a second collection still gets the position
        repeat(2) {
            var position: Location? = null
            // Unconfined runs the collector on this thread until it suspends. first() ends each
            // collection after one position, and the second collection must still get one.
            CoroutineScope(Dispatchers.Unconfined).launch { position = client.getLocationUpdates(1.seconds).first() }
            idleUntil { position != null }
        }
    }
}
