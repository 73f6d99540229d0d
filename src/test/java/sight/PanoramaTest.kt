/*
 * Checks the 360° panorama screen from end to end. A sight is loaded from the stub server, its
 * detail is opened and the panorama button is tapped, and the activity that tap starts is
 * launched. The test reads the activity's plManager field by reflection to wait for the image. It
 * then turns fractional hotspot positions into view pixels and checks that one hotspot shows a
 * text dialog and another starts the video player. The steps must run in this order, because each
 * nextStartedIntent call takes the next recorded start.
 */
package sight

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.quadatec.futurehistory.sight.VideoPlayerActivity
import com.quadatec.futurehistory.taunusstein.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import panorama.PanoramaManager
import testing.Backend
import testing.idleUntil
import testing.launch
import testing.nextStartedIntent
import testing.resetSingletons
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PanoramaTest {
    @Before
    fun setUp() {
        // Starts or reuses the stub server and points the api.base.url and directions.url
        // properties at it, then drops singletons left over from an earlier test.
        Backend.start()
        resetSingletons()
    }

    @Test
    fun panoramaShowsTheImageWithItsHotspotsWhichShowTextAndPlayVideo() {
        val sight = loadSights(102).single()
        openDetail(listOf(sight)).findViewById<View>(R.id.eye_image_360_button).performClick()
        // The click only records the intent; launch creates and resumes the activity it names.
        val activity = launch(nextStartedIntent()!!) as AppCompatActivity
        val manager = activity.javaClass.getDeclaredField("plManager").apply { isAccessible = true }.get(activity) as PanoramaManager
        // the image comes from the stub server; the panorama gets it 250 ms after it has loaded
        idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); manager.panorama?.image != null }
        // Each round of the wait above moves the looper clock 50 ms, so the 250 ms delay has
        // passed after about five rounds; the stub image is 128 pixels wide.
        assertEquals(128, manager.panorama.image.bitmap.width)
        assertTrue(manager.isRendering)

        // a tap where the JSON places a hotspot (hotspotX, hotspotY as fractions of the panorama)
        val view = manager.contentView
        // Turns a fraction into pixels (0.25 of a 400 px wide view gives 100), fails with !! if no
        // hotspot lies there, dispatches the tap and returns the hotspot's id.
        val tap = { x: Double, y: Double ->
            val hotspot = manager.hotspotAt((x * view.width).toFloat(), (y * view.height).toFloat())!!
            manager.dispatchHotspotTap(hotspot)
            hotspot.id
        }
        assertEquals(1021L, tap(0.25, 0.5))
        idleUntil { activity.supportFragmentManager.findFragmentByTag("PanoramaActivity") != null }
        val dialog = (activity.supportFragmentManager.findFragmentByTag("PanoramaActivity") as DialogFragment).requireDialog()
        assertEquals("Altes Rathaus um 1604", dialog.findViewById<TextView>(android.R.id.message).text.toString())
        dialog.dismiss()

        // The second hotspot starts an activity instead of showing a dialog.
        assertEquals(1022L, tap(0.7, 0.4))
        val video = nextStartedIntent()!!
        assertEquals(VideoPlayerActivity::class.java.name, video.component!!.className)
        // The expected video URL is the server's base URL with the API path swapped for the media
        // file.
        assertEquals(Backend.start().baseUrl().replace("/api/1_0", "/media/video-sample.mp4"), video.getStringExtra("videoUrl"))
    }
}
