/*
 * Covers the ways into the app from a link. These are a QR code held up to the scanner's camera, a
 * tour link opened through the scanner's target intent, a link tapped in a tour's text, and the
 * store link from the rating prompt. showCode draws a code into camera preview frames and feeds
 * them until a condition holds. next launches the last started activity, and sightOpened follows
 * the start screen to the main screen and reads which sight the detail intent opened. The rating
 * test calls AppRatingActivity.showIfDue against a rating count and a stored last-reminder time
 * that it moves into the past.
 */
package links

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.text.Spanned
import android.text.style.URLSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.di.DependencyFactory
import app.model.Sight
import app.sight.TourPreferences
import camera.CameraPreview
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.quadatec.futurehistory.FutureHistoryApplication
import com.quadatec.futurehistory.barcodereader.BarcodeCaptureActivity
import com.quadatec.futurehistory.feedback.AppRatingActivity
import com.quadatec.futurehistory.main.MainActivityBase
import com.quadatec.futurehistory.main.MainActivityMapView
import com.quadatec.futurehistory.sight.detail.SightDetailActivity
import com.quadatec.futurehistory.start.LinkToNodeActivity
import com.quadatec.futurehistory.start.StartActivity
import com.quadatec.futurehistory.taunusstein.R
import com.quadatec.futurehistory.tour.list.TourListActivity
import com.quadatec.futurehistory.welcome.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast
import preferences.LegalPreferences
import stubs.gms.StubLocation
import testing.Backend
import testing.app
import testing.idleUntil
import testing.launch
import testing.nextStartedIntent
import testing.resetSingletons
import testing.settle
import testing.visibleTexts
import tours.click
import tutorial.TutorialPreferences

/** Holds the frame of a QR code of [text] up to the scanner screen's camera, frame after frame, until [done]. */
@Suppress("DEPRECATION")
private fun showCode(scanner: Activity, text: String, done: () -> Boolean) {
    // The preview view inside the scanner's container. Its private camera field is read by
    // reflection to reach the shadowed camera.
    val preview = scanner.findViewById<ViewGroup>(R.id.barcode_camera_preview).getChildAt(0)
    val camera = CameraPreview::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(preview) as Camera
    // The size of every frame the camera delivers.
    val size = camera.parameters.previewSize
    // An NV21 frame: the code dark on light in the luminance plane, then the colour plane all grey.
    val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height)
    // An NV21 frame takes width × height × 3 / 2 bytes, so a 640 × 480 preview needs 460800.
    val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
    for (y in 0 until size.height) for (x in 0 until size.width) {
        // One luminance byte per pixel, row by row: 0 where a module is set, 255 elsewhere.
        frame[y * size.width + x] = (if (x < code.width && code[x, y]) 0 else 255).toByte()
    }
    // Each round feeds the same frame, so the scanner keeps seeing it until done returns true.
    idleUntil { shadowOf(camera).invokePreviewCallback(frame); done() }
}

@RunWith(RobolectricTestRunner::class)
class LinksTest {
    @Before
    fun setUp() {
        Backend.start()
        resetSingletons()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        LegalPreferences(app).isLegalHomeScreenShown = true
        TutorialPreferences(app).setHasFinishedMainTutorial(true)
    }

    /**
     * Launches the last started intent and casts it to T; the wrong screen throws
     * ClassCastException.
     */
    private inline fun <reified T : Activity> next(): T = launch(nextStartedIntent()!!) as T

    /** Runs the loader the app started; returns the main screen and the sight it opened. */
    private fun sightOpened(): Pair<MainActivityMapView, Sight> {
        val start = next<StartActivity>()
        // The start screen finishes once it has loaded, then starts the main screen, which starts
        // the sight detail.
        idleUntil { start.isFinishing }
        val main = next<MainActivityMapView>()
        val detail = nextStartedIntent()!!
        assertEquals(SightDetailActivity::class.java.name, detail.component!!.className)
        // The detail intent carries the list of sights and a start index; the sight at that index
        // is the one shown.
        @Suppress("UNCHECKED_CAST")
        return main to (detail.extras!!.get("sights") as List<Sight>)[detail.getIntExtra("startPosition", -1)]
    }

    @Test
    fun scannedSightCodeOpensTheSight() {
        // A camera is registered so the scanner has one to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        launch(WelcomeActivity.createIntent(app)).findViewById<View>(R.id.qr_code_scanner_button).performClick()
        val scanner = next<BarcodeCaptureActivity>()
        // An unknown code shows a toast.
        showCode(scanner, "Hallo") { ShadowToast.shownToastCount() > 0 }
        var frames = 0
        // Ten more frames of the same code still leave one toast, and the scanner stays open.
        showCode(scanner, "Hallo") { ++frames == 10 }
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals(app.getString(R.string.barcode_capture_unknown_code), ShadowToast.getTextOfLatestToast())
        assertFalse(scanner.isFinishing)
        // A sight link finishes the scanner.
        showCode(scanner, "https://guide.example/node/102") { scanner.isFinishing }
        val (main, sight) = sightOpened()
        assertEquals(102, sight.sightId)
        // The main screen opened this way shows the scanner entry.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.nav_qr_code_scanner).visibility)
    }

    @Test
    fun scannedTourCodeOpensTheTourDetailWhichKeepsItsLocks() {
        StubLocation.set(50.1440, 8.1520) // the old town, far from the discovery trail (tour 3)
        // Opens a tour link as the scanner's target intent, follows the start screen to the main
        // screen, and launches and settles the detail it started.
        fun detailOfCode(id: Int): Triple<MainActivityMapView, Intent, Activity> {
            val start = launch(BarcodeCaptureActivity.createTargetIntent(app, "https://guide.example/tour/$id")!!)
            idleUntil { start.isFinishing }
            val main = next<MainActivityMapView>()
            val detail = nextStartedIntent()!!
            return Triple(main, detail, launch(detail).also { settle() })
        }
        val (main, intent, free) = detailOfCode(1)
        click(free, "Tour starten")
        // Starting the free tour returns a result that selects tour 1 on the main screen.
        shadowOf(main).receiveResult(intent, shadowOf(free).resultCode, shadowOf(free).resultIntent)
        assertEquals(1, main.selectedTour?.id)

        val (paidMain, _, paid) = detailOfCode(2)
        // Tour 2 shows its purchase button and no start button, so no tour is selected.
        assertTrue(paid.findViewById<View>(R.id.purchaseButton).isShown)
        assertFalse("Tour starten" in visibleTexts(paid))
        assertNull(paidMain.selectedTour)

        val (lockedMain, _, locked) = detailOfCode(3)
        // Tour 3 offers the way to its start while the location is outside it.
        assertTrue("Zum Start der Tour" in visibleTexts(locked))
        assertFalse("Tour starten" in visibleTexts(locked))
        assertNull(lockedMain.selectedTour)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // measures the text as drawn, so the tap lands on the link
    fun linkInTextOpensTheSight() {
        // Waits for the tours so the detail's header text is filled when it opens.
        val tours = DependencyFactory.createTourRepository(app as FutureHistoryApplication).getToursLiveData(true)
        idleUntil { tours.value != null }
        val tourDetail = launch(TourListActivity.createIntent(app, 1, -1))
        settle()
        val text = tourDetail.findViewById<TextView>(R.id.tour_detail_list_header)
        val spans = text.text as Spanned
        val link = spans.getSpans(0, spans.length, URLSpan::class.java).single()
        assertEquals("/node/102", link.url)
        // One character into the link, so the tap lands inside the link rather than on its edge.
        val offset = spans.getSpanStart(link) + 1
        val line = text.layout.getLineForOffset(offset)
        // x comes from the layout plus the left padding. y is the middle of that line plus the top
        // padding, which gives view coordinates.
        val x = text.layout.getPrimaryHorizontal(offset) + text.totalPaddingLeft
        val y = (text.layout.getLineTop(line) + text.layout.getLineBottom(line)) / 2f + text.totalPaddingTop
        // Down, then up at the same point, makes a tap.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            text.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        }
        // The link opens LinkToNodeActivity, which then runs the start screen to open sight 102.
        next<LinkToNodeActivity>()
        assertEquals(102, sightOpened().second.sightId)
    }

    @Test
    fun appRating() {
        val settings = TourPreferences(app)
        repeat(8) { settings.incrementRatingCount() }
        // Drains the queued started intents, naming each by its class or, with no component, by
        // its data URI.
        fun started() = generateSequence { nextStartedIntent() }.map { it.component?.className ?: it.data.toString() }.toList()
        // Moves the stored last-reminder time, in seconds, to one second beyond REMIND_DELAY in
        // the past, so the delay has run out.
        fun threeDaysLater() = app.getSharedPreferences(app.packageName, 0).edit()
            .putLong("SETTING_LAST_REMIND_TIME", System.currentTimeMillis() / 1000 - AppRatingActivity.REMIND_DELAY - 1).commit()
        // the ninth start of the main screen counts; the tenth prompts
        val main = launch(MainActivityBase.createIntent(app, false))
        assertFalse(started().contains(AppRatingActivity::class.java.name))
        // The tenth count prompts: the rating screen is started.
        AppRatingActivity.showIfDue(main, settings)
        assertEquals(listOf(AppRatingActivity::class.java.name), started())
        val rating = launch(Intent(app, AppRatingActivity::class.java))
        rating.findViewById<View>(R.id.app_rating_yes_button).performClick()
        // Yes opens the store page for this package.
        assertEquals(listOf("market://details?id=${app.packageName}"), started())
        AppRatingActivity.showIfDue(main, settings)
        // Right after yes there is no prompt.
        assertEquals(emptyList<String>(), started())
        threeDaysLater()
        AppRatingActivity.showIfDue(main, settings)
        // Once the delay has run out the prompt returns, so yes alone does not end the prompts.
        assertEquals(listOf(AppRatingActivity::class.java.name), started())
        val again = launch(Intent(app, AppRatingActivity::class.java))
        again.findViewById<View>(R.id.app_rating_no_button).performClick()
        assertTrue(again.isFinishing)
        threeDaysLater()
        AppRatingActivity.showIfDue(main, settings)
        // After no, even a run-out delay brings no prompt.
        assertEquals(emptyList<String>(), started())
    }
}
