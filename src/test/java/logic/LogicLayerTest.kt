/*
 * Checks, under Robolectric, that each DependencyFactory factory builds the view model it is
 * paired with, and that the view models apply the app's rules. A tour unlocks only inside its
 * padded bounds, the geofencing game is kept per tour and counts a found sight, and the tutorial
 * and legal choices are stored. Each view model is built in a new ViewModelStore, so a second
 * build is a separate instance, and agreement between instances shows state kept outside them.
 * Asynchronous updates are awaited with settle or idleUntil before asserting.
 */
package logic

import android.Manifest
import android.location.LocationManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import app.di.DependencyFactory
import app.map.viewmodel.SightMapViewModel
import app.melrevio.TourDownloadsViewModel
import app.start.InitialStartViewModel
import app.tour.TourViewModel
import app.tour.detail.TourDetailsViewModel
import app.viewmodel.GeofencingToursViewModel
import app.viewmodel.ToursViewModel
import com.quadatec.futurehistory.geofencing.game.service.GameGeofencingService
import com.quadatec.futurehistory.main.SightsMapViewModel
import data.application
import data.loadTours
import gameoverview.GameOverviewViewModel
import gameoverview.GameOverviewViewModel.GameScore
import gameoverview.RevokeConsentViewModel
import hotspots.HotspotViewModel
import legal.LegalViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.gms.StubLocation
import testing.Backend
import testing.app
import testing.idleUntil
import testing.resetSingletons
import testing.settle
import tutorial.HasShownIntroductionTutorial
import tutorial.ScenarioType
import tutorial.TutorialContent
import tutorial.TutorialViewModel
import privacy.PrivacySettings
import ar.SightViewModel as CameraSightViewModel
import sight.pager.SightViewModel as PagerSightViewModel

/** Issue 4: DependencyFactory's view models and the rules behind the screens. */
@RunWith(RobolectricTestRunner::class)
class LogicLayerTest {
    @Before
    fun setUp() {
        // Singletons are reset before Backend starts and tours load, so nothing cached by a
        // previous test reaches this one.
        resetSingletons()
        Backend.start()
        loadTours()
    }

    /**
     * A fresh ViewModelStore per call means the provider never returns an earlier instance; two
     * builds from one factory give two view models.
     */
    private fun <T : ViewModel> build(factory: ViewModelProvider.Factory, type: Class<T>): T =
        ViewModelProvider(ViewModelStore(), factory)[type]

    /**
     * Fails with a NullPointerException when the tour isn't in the repository, and with
     * IndexOutOfBoundsException for an index past its sights.
     */
    private fun sight(tourId: Int, index: Int) = DependencyFactory.createTourRepository(application).getTourById(tourId)!!.sights[index]

    @Test
    fun everyFactoryBuildsItsViewModel() {
        val sight = sight(1, 0)
        // Pairs each factory with the class it must create; the camera selector gets -1 where the
        // game test passes a tour id.
        val factories = listOf(
            DependencyFactory.createSightViewModelFactory(application) to PagerSightViewModel::class.java,
            DependencyFactory.createTourDetailsViewModelFactory(application, 1) to TourDetailsViewModel::class.java,
            DependencyFactory.createTourDownloadsViewModelFactory(application) to TourDownloadsViewModel::class.java,
            DependencyFactory.createGeofencingToursViewModelFactory(application) to GeofencingToursViewModel::class.java,
            DependencyFactory.createTourViewModelFactory(application) to TourViewModel::class.java,
            DependencyFactory.createSightSelector(app, sight, listOf(sight), -1) to CameraSightViewModel::class.java,
            DependencyFactory.createSightsViewModelFactory(application) to SightsMapViewModel::class.java,
            DependencyFactory.createSightMapViewModelFactory(application, sight, 1) to SightMapViewModel::class.java,
            DependencyFactory.createRevokeConsentViewModelFactory(app, 3) to RevokeConsentViewModel::class.java,
            DependencyFactory.createGameOverviewViewModelFactory(application, 3) to GameOverviewViewModel::class.java,
            DependencyFactory.createInitialStartViewModelFactory(application) to InitialStartViewModel::class.java,
            DependencyFactory.createTutorialViewModelFactory(app, TutorialContent(app.resources, ScenarioType.WITHOUT_DEEPLINK)) to TutorialViewModel::class.java,
            DependencyFactory.createLegalViewModelFactory(app) to LegalViewModel::class.java,
            DependencyFactory.createToursViewModelFactory(application) to ToursViewModel::class.java,
            DependencyFactory.createHotspotViewModelFactory(sight) to HotspotViewModel::class.java,
        )
        for ((factory, type) in factories) {
            // The cast lets one loop serve pairs of different view model types; the class name is
            // the failure message, so the failing pair is named.
            @Suppress("UNCHECKED_CAST")
            assertTrue(type.name, type.isInstance(build(factory, type as Class<ViewModel>)))
        }
    }

    @Test
    fun locationLockedTourUnlocksInsideItsPaddedBounds() {
        // Permissions and both providers are set before geofencing starts, so location updates can
        // reach the view model.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationManager = app.getSystemService(LocationManager::class.java)
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { shadowOf(locationManager).setProviderEnabled(it, true) }
        val geofencing = build(DependencyFactory.createGeofencingToursViewModelFactory(application), GeofencingToursViewModel::class.java)
        geofencing.startGeofencing()
        // Tour 3's sights lie between 50.1341 and 50.1369 N: padded by a tenth of the half-span,
        // its box begins at 50.13396 N.
        StubLocation.set(50.1339, 8.1380)
        // Worked: the half-span is (50.1369 − 50.1341) / 2 = 0.0014 and a tenth of it is 0.00014,
        // so 50.1339 lies just south of the box and nothing may unlock.
        settle(1000)
        assertEquals(emptyList<Int>(), geofencing.unlockedTourIds.value)
        // 50.1340 is north of 50.13396 and inside the box; the unlock arrives asynchronously, so
        // the test waits for it instead of asserting at once.
        StubLocation.set(50.1340, 8.1380)
        idleUntil { geofencing.unlockedTourIds.value == listOf(3) }
    }

    @Test
    fun gameConsentPerTourDiscoveriesAndFinish() {
        // Builds a new overview on each call, so its values come from stored state rather than
        // from an instance the test acted on.
        fun overview(tourId: Int) = build(DependencyFactory.createGameOverviewViewModelFactory(application, tourId), GameOverviewViewModel::class.java)
        val game = overview(3)
        // Only the sight hidden from the map (303) is to be found.
        assertEquals(GameScore(0, 1), game.scores.value)
        game.startGeofencing(app)
        // Starting the game must start GameGeofencingService, read from the application's next
        // started service.
        assertEquals(GameGeofencingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // A fresh overview for tour 3 reports the game active while one for tour 1 does not, so
        // consent is kept per tour.
        assertEquals(listOf(true, false), listOf(3, 1).map { overview(it).gamePlayStatus.value.isActive })
        build(DependencyFactory.createRevokeConsentViewModelFactory(app, 3), RevokeConsentViewModel::class.java).revoke(app)
        assertFalse(overview(3).gamePlayStatus.value.isActive)

        // The game's notification opens the camera screen for the found sight with the tour id.
        val hidden = sight(3, 2)
        // The view model is thrown away: building the selector with tour id 3 is what records the
        // discovery.
        build(DependencyFactory.createSightSelector(app, hidden, listOf(hidden), 3), CameraSightViewModel::class.java)
        // The overview built before the revoke still updates to one of one found and reports the
        // game finished.
        idleUntil { game.scores.value == GameScore(1, 1) && game.gamePlayStatus.value.isFinished }
    }

    @Test
    fun tutorialAndLegalFlagsAreStoredAndReadBack() {
        val tutorialShown = HasShownIntroductionTutorial(DependencyFactory.createTutorialPreferences(app))
        val start = build(DependencyFactory.createInitialStartViewModelFactory(application), InitialStartViewModel::class.java)
        assertFalse(tutorialShown.hasShown())
        assertFalse(start.hasShownLegalHome.isLegalHomeShown())
        build(DependencyFactory.createTutorialViewModelFactory(app, TutorialContent(app.resources, ScenarioType.WITHOUT_DEEPLINK)),
            TutorialViewModel::class.java).completeTutorial()
        // Tracking is enabled before saving, so the saved choices include it, and PrivacySettings
        // reads it back below.
        build(DependencyFactory.createLegalViewModelFactory(app), LegalViewModel::class.java).apply {
            updateAppTrackingEnabled(true)
            saveLegalChoices()
        }
        // Both readers were created before the writes, so they read the stored values on each call
        // rather than at construction.
        assertTrue(tutorialShown.hasShown())
        assertTrue(start.hasShownLegalHome.isLegalHomeShown())
        assertTrue(PrivacySettings.get(app).isTrackingAllowed())
    }
}
