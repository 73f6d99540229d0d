/*
 * Plays the game through in one test. Tours are loaded and location is allowed, the user stands
 * where the locked tour unlocks, starts it from its detail and accepts the consent dialog. The
 * detail's result is handed back to the main screen as the system would deliver it. The main
 * screen then sends a start command to GameGeofencingService, which the Screens rule starts.
 * Moving the stub location near the hidden sight posts a notification; opening its intent raises
 * the trophy count in the overview dialog to its total. A later notification's full-screen intent
 * opens the finished screen, and the service's next command makes it stop itself.
 */
package game

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.quadatec.futurehistory.FutureHistoryApplication
import com.quadatec.futurehistory.geofencing.game.service.GameGeofencingService
import com.quadatec.futurehistory.geofencing.game.ui.GameFinishedActivity
import com.quadatec.futurehistory.sight.audio.AudioService
import com.quadatec.futurehistory.taunusstein.R
import com.quadatec.futurehistory.tour.list.TourListActivity
import testing.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.gms.StubLocation
import location.allowNotificationsAndLoadTours
import location.openMainAllowingLocation
import testing.app
import testing.idleUntil
import testing.settle

/** The geocaching game of the location-locked tour: consent, the service, a find, the end. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1200dp")
class GameTest {
    private val application get() = app as FutureHistoryApplication

    @get:Rule
    val screens = Screens()

    /**
     * Looks up a dialog fragment by its tag; null while it is not shown.
     */
    private fun dialog(activity: Activity, tag: String) =
        (activity as AppCompatActivity).supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    private fun startedService(): Intent = generateSequence { shadowOf(application).nextStartedService }
        .first { it.component!!.className == GameGeofencingService::class.java.name }

    @Test
    fun consentStartsTheGameFindsAreNotifiedAndTheLastEndsIt() {
        allowNotificationsAndLoadTours()

        // At the old brickworks the trail unlocks; its start asks for consent and hands the tour back.
        StubLocation.set(50.1352, 8.1401)
        val main = openMainAllowingLocation(screens)
        main.findViewById<View>(R.id.toolbar_button_tours).performClick()
        // The request the tours button made; its intent is reused below to deliver the detail's
        // result to that request.
        val tourList = shadowOf(main).nextStartedActivityForResult
        val detail = screens.open(TourListActivity.createIntent(app, 3, -1))
        val start = detail.findViewById<View>(R.id.startTourButton)
        // The start button becomes visible only once the location unlocks the tour, as
        // LocationTest's locked-tour check also shows.
        idleUntil { start.visibility == View.VISIBLE }
        start.performClick()
        idleUntil { dialog(detail, "ConsentDialogFragment") != null }
        (dialog(detail, "ConsentDialogFragment")!!.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { detail.isFinishing }
        // The detail's result code and intent go back to the main screen under the tours button's
        // request.
        shadowOf(main).receiveResult(tourList.intent, shadowOf(detail).resultCode, shadowOf(detail).resultIntent)
        settle()
        // Start commands ahead of the game service's are skipped by the search.
        val service = screens.start(GameGeofencingService::class.java, startedService())
        val overview = dialog(main, "GameOverviewDialogFragment")!!.requireView()
        val count = overview.findViewById<TextView>(R.id.geocaching_game_title_trophies_count)
        // No trophy found yet, out of one.
        assertEquals("0 / 1", count.text.toString())

        // Only the trail's hidden sight is a trophy: near the farm its notification opens the camera view.
        StubLocation.set(50.13412, 8.13652)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        idleUntil { notifications.getNotification(303) != null }
        // No notification is posted for 301.
        assertNull(notifications.getNotification(301))
        val audio = Robolectric.setupService(AudioService::class.java) // the camera view's player binds it
        // Binding to AudioService returns this instance's binder, so the player gets a working
        // service.
        shadowOf(application).setComponentNameAndServiceForBindService(ComponentName(app, AudioService::class.java), audio.onBind(null))
        screens.open(shadowOf(notifications.getNotification(303).contentIntent).savedIntent)
        idleUntil { count.text.toString() == "1 / 1" }

        // All found: the finished screen shows and the service stops.
        idleUntil { notifications.getNotification(2) != null }
        val finished = screens.open(shadowOf(notifications.getNotification(2).fullScreenIntent).savedIntent)
        assertTrue(finished is GameFinishedActivity)
        // The command sent after the end goes to the same service with start id 2, and it must
        // stop itself.
        service.withIntent(startedService()).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }
}
