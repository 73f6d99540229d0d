/*
 * Checks sight media opened from the detail screen, with Robolectric's ShadowMediaPlayer playing
 * the audio. Audio plays the server URL, shows and seeks its time and pauses. It stays stopped
 * when opening fails, and its progress and binding end when its screen is destroyed. The video
 * player gets the sight's video, or finishes without one. Media info or an exception is registered
 * for the exact data source the audio service builds, URL plus auth headers, before the player
 * opens it, so audioSource must match what the service passes.
 */
package sight

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.SeekBar
import app.config.AuthHelper
import app.model.Sight
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.quadatec.futurehistory.sight.SightTextActivity
import com.quadatec.futurehistory.sight.VideoPlayerActivity
import com.quadatec.futurehistory.sight.audio.AudioPlayerActivity
import com.quadatec.futurehistory.sight.audio.ui.TimeDisplay
import com.quadatec.futurehistory.taunusstein.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource
import testing.Backend
import testing.app
import testing.idleUntil
import testing.launch
import testing.nextStartedIntent
import testing.resetSingletons
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class AudioVideoTest {
    @Before
    fun setUp() {
        Backend.start()
        resetSingletons()
        bindableAudioService()
    }

    /** The media player's source for the sight's German audio, as the audio service sets it. */
    private fun audioSource(sight: Sight) = DataSource.toDataSource(app, Uri.parse(sight.getAudioUrl("de")), AuthHelper.getAuthHeaders())

    @Test
    fun audioPlaysFromTheServerPausesAndSeeksWithTheTimeDisplay() {
        val sight = loadSights(101).single()
        val url = Uri.parse(sight.getAudioUrl("de"))
        // A 95 000 ms duration, shown as 01:35 (95 s = 1 min 35 s).
        ShadowMediaPlayer.addMediaInfo(audioSource(sight), ShadowMediaPlayer.MediaInfo(95_000, 0))
        val players = ArrayList<ShadowMediaPlayer>()
        // Collects each player created, so single() below also checks that only one is made.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        val activity = openDetail(listOf(sight))

        activity.findViewById<View>(R.id.audio_button).performClick()
        idleUntil { players.lastOrNull()?.state == State.STARTED }
        assertEquals(url, players.single().sourceUri)
        val controls = activity.findViewById<FrameLayout>(R.id.audio_player_container).allViews()
        // Joins the text views of each TimeDisplay, giving elapsed then total time.
        val time = { controls.filterIsInstance<TimeDisplay>().map { it.allViews().filterIsInstance<android.widget.TextView>().joinToString("") { v -> v.text } } }
        assertEquals(listOf("00:00", "01:35"), time())

        val seekBar = controls.filterIsInstance<SeekBar>().single()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Down then up at the bar's middle seeks to about half of 95 s, 47.5 s, hence the wait
            // for at least 40 000 ms and an elapsed time of 00:4x.
            seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, seekBar.width / 2f, seekBar.height / 2f, 0))
        }
        idleUntil { players.single().currentPositionRaw >= 40_000 }
        assertTrue(time()[0].startsWith("00:4"))

        // The first image button among the controls pauses the playing audio.
        controls.filterIsInstance<ImageButton>().first().performClick()
        assertEquals(State.PAUSED, players.single().state)
    }

    @Test
    fun audioThatCannotBeOpenedLeavesThePlayerStopped() {
        val sight = loadSights(101).single()
        // Opening this source throws, so playback never starts.
        ShadowMediaPlayer.addException(audioSource(sight), IOException("unreachable"))
        val activity = openDetail(listOf(sight))
        activity.findViewById<View>(R.id.audio_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isAudioActive)
    }

    @Test
    fun aScreenLeftDuringPlaybackDropsItsBindingAndProgress() {
        val sight = loadSights(101).single()
        ShadowMediaPlayer.addMediaInfo(audioSource(sight), ShadowMediaPlayer.MediaInfo(95_000, 0))
        openDetail(listOf(sight)).findViewById<View>(R.id.text_button).performClick()
        // SightTextActivity is built from the intent the text button started.
        val text = Robolectric.buildActivity(SightTextActivity::class.java, nextStartedIntent()).setup()
        shadowOf(Looper.getMainLooper()).idle()
        text.get().findViewById<View>(R.id.play_audio_fab).performClick()
        // The fields are declared on AudioPlayerActivity and read from the text screen's instance,
        // which therefore inherits them.
        val field = { name: String -> AudioPlayerActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(text.get()) }
        // Ticking means the progress updater is still queued on the handler.
        val ticking = { (field("handler") as Handler).hasCallbacks(field("progressUpdater") as Runnable) }
        val bound = { shadowOf(app).boundServiceConnections.contains(field("serviceConnection")) }
        assertTrue(ticking() && bound())

        // Leaving the screen must both remove the updater and unbind the service.
        text.pause().stop().destroy()
        assertFalse(ticking() || bound())
    }

    @Test
    fun videoPlayerOpensWithTheSightsVideoAndClosesForASightWithout() {
        // Sight 103 has a video; 101 has none.
        val (withVideo, without) = loadSights(103, 101)
        openDetail(listOf(withVideo)).findViewById<View>(R.id.play_sight_video_button).performClick()
        val player = launch(nextStartedIntent()!!).findViewById<StyledPlayerView>(R.id.exo_player_view).player!!
        assertEquals(Uri.parse(withVideo.getVideoUrl("de")), player.currentMediaItem!!.localConfiguration!!.uri)

        // An intent for a sight without video finishes the player at once.
        assertTrue(launch(VideoPlayerActivity.newSightIntent(app, without)).isFinishing)
    }
}
