/*
 * Drives offline tour downloads under Robolectric. A screen sends a start command, and runService
 * hands it to one MelreVioService controller that is built on the first call and reused after
 * that. The service's download work runs on the one new looper that appears while the service is
 * created. Pausing that looper lets a test see the in-progress state, or queue a cancel before any
 * file is written. The results are read from visible texts, from the files under the sight cache
 * and from posted notifications.
 */
package downloads

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.quadatec.futurehistory.FutureHistoryApplication
import com.quadatec.futurehistory.download.MelreVioService
import com.quadatec.futurehistory.start.StartActivity
import com.quadatec.futurehistory.tour.list.TourListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import preferences.LegalPreferences
import stubserver.StubServer
import testing.*
import tours.click
import tours.openTourList
import tutorial.TutorialPreferences
import java.io.File

/** Tour downloads for offline use: from a tour's detail, from the downloads screen and from the welcome option. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TourDownloadTest {
    /**
     * Null until the first runService. Later commands reach the same service instance through
     * withIntent, so one service sees every command, as a running service would.
     */
    private var service: ServiceController<MelreVioService>? = null
    /**
     * Set only when the service is created, which happens once, so it stays the same looper for
     * every later command.
     */
    private lateinit var worker: Looper

    @Before fun setUp() {
        Backend.start()
        resetSingletons()
        // The main tutorial is marked finished so the screens open without it.
        TutorialPreferences(app).setHasFinishedMainTutorial(true)
    }

    /** Hands the service the command the screen sent, as the system would; [hold] keeps its download thread waiting. */
    private fun runService(hold: Boolean = false) {
        val intent = shadowOf(app).nextStartedService
        // The loopers that exist before creation. After create, the difference must be exactly one
        // looper or single() throws, which pins worker to the service's own thread.
        val before = ShadowLooper.getAllLoopers().toSet()
        // The first call builds and creates the service; later calls only swap in the new intent.
        service = service?.withIntent(intent) ?: Robolectric.buildService(MelreVioService::class.java, intent).create()
            .also { worker = (ShadowLooper.getAllLoopers() - before).single() }
        // Paused before startCommand so the work the command posts waits on the worker until the
        // test unpauses it.
        if (hold) shadowOf(worker).pause()
        // Flags are 0 and the start id is 1 on every call.
        service!!.startCommand(0, 1)
        settle(100)
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle(100)
    }

    /**
     * Names each cached file relative to its grandparent, giving paths such as 101/baseImage. A
     * missing or empty cache gives an empty set.
     */
    private fun cached() = File(app.filesDir, ".cache/sights").walk().filter { it.isFile }.map { it.relativeTo(it.parentFile.parentFile).path }.toSet()

    @Test fun downloadCancelAndDeleteFromTourDetail() {
        val detail = openTourList()
        click(detail, "Rundgang Ortskern")
        click(detail, "Rundgang Ortskern herunterladen")
        // Held so the in-progress label can be checked before anything is downloaded.
        runService(hold = true)
        assertTrue("Rundgang Ortskern wird heruntergeladen …" in visibleTexts(detail))
        shadowOf(worker).unPause()
        idleUntil { "Rundgang Ortskern ist heruntergeladen" in visibleTexts(detail) }
        assertTrue(cached().containsAll(listOf("101/baseImage", "101/de_audio.mp3", "102/image360", "103/de_video.mp4")))

        click(detail, "Rundgang Ortskern ist heruntergeladen")
        confirm()
        // Confirming the delete sends a second command, which goes to the same service.
        runService()
        assertEquals(emptySet<String>(), cached())
        assertTrue("Rundgang Ortskern herunterladen" in visibleTexts(detail))

        click(detail, "Rundgang Ortskern herunterladen")
        // The worker is held again, so the cancel below is queued before any download work runs.
        runService(hold = true)
        click(detail, "Rundgang Ortskern wird heruntergeladen …")
        confirm()
        runService()
        // Running the held download work after the cancel must still leave the cache empty.
        shadowOf(worker).unPause()
        shadowOf(worker).idle()
        settle(100)
        assertEquals(emptySet<String>(), cached())
        assertTrue("Rundgang Ortskern herunterladen" in visibleTexts(detail))
    }

    @Test fun downloadFailsWhileServerIsDownAndCanBeRetried() {
        // The port is read so the stub server can be restarted on the same port, where the app's
        // requests still arrive.
        val port = Backend.start().port()
        val detail = openTourList()
        click(detail, "Rundgang Ortskern")
        // Stopped only after the detail has opened, so only the download's requests fail.
        Backend.stop()
        click(detail, "Rundgang Ortskern herunterladen")
        runService(hold = true)
        shadowOf(worker).unPause()
        idleUntil { "Rundgang Ortskern herunterladen" in visibleTexts(detail) }
        // single(): exactly one notification, the failure, is expected.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Download failed", notification.extras.getString(Notification.EXTRA_TITLE))

        val server = StubServer.start(port)
        try {
            click(detail, "Rundgang Ortskern herunterladen")
            runService()
            idleUntil { "Rundgang Ortskern ist heruntergeladen" in visibleTexts(detail) }
            // Downloading all adds only the other free tour.
            assertTrue("Alle laden (38 KB)" in visibleTexts(launch(TourListActivity.createDownloadedToursIntent(app))))
        } finally {
            server.stop()
        }
    }

    @Test fun downloadOfAnUnknownTourIsIgnored() {
        // An id the tour catalogue lacks, sent straight to the service.
        app.startService(Intent(app, MelreVioService::class.java).putExtra("tourId", 99).putExtra("type", 0))
        runService()
        // No tour id ends up in the download queue.
        assertEquals(emptyList<Int>(), (app as FutureHistoryApplication).settings.tourIdsToDownload)
    }

    @Test fun downloadAllQueuesEachTourThatMayBeDownloaded() {
        // Drains every queued start command into (tourId, type) pairs, with -1 for a missing
        // extra. Draining empties the queue, so the second check sees only new commands.
        fun queued() = generateSequence { shadowOf(app).nextStartedService }.map { it.getIntExtra("tourId", -1) to it.getIntExtra("type", -1) }.toList()
        // The welcome screen's option, carried out when the start screen has loaded everything.
        (app as FutureHistoryApplication).shouldDownloadAllTours = true
        LegalPreferences(app).isLegalHomeScreenShown = true
        launch(StartActivity.createIntent(app))
        idleUntil { nextStartedIntent() != null }
        // Tours 1 and 3 with type 0, in this order.
        assertEquals(listOf(1 to 0, 3 to 0), queued())

        val downloads = launch(TourListActivity.createDownloadedToursIntent(app))
        click(downloads, visibleTexts(downloads).first { it.startsWith("Alle laden") })
        // The download-all button queues the same two tours as the welcome option.
        assertEquals(listOf(1 to 0, 3 to 0), queued())
    }
}
