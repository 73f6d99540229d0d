/*
 * Plays one video full screen, taken either from a serialized Sight or from title, URL and cached
 * extras. onCreate resolves the title, URI and cached state. onStart builds an ExoPlayer when the
 * device is online or the video is cached, and onStop saves the position and releases the player,
 * so a player exists only between start and stop and resumes where it stopped. The toolbar fades
 * along with the player controls, and when playback ends the screen is left through back
 * navigation.
 */
package com.quadatec.futurehistory.sight

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import app.base.BaseToolbarActivity
import app.config.AuthHelper
import app.network.isOnline
import app.model.Sight
import com.quadatec.futurehistory.taunusstein.R
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource

class VideoPlayerActivity : BaseToolbarActivity() {

    private var player: ExoPlayer? = null
    private lateinit var playerView: StyledPlayerView
    private lateinit var title: String
    private lateinit var videoUri: Uri
    private var resumePosition = 0L
    private var videoCached: Boolean = false

    companion object {
        /**
         * These extra keys must match the ones read in onCreate, where a missing "title" throws
         * because of the !! there.
         */
        fun newVideoIntent(context: Context, title: String, url: String, cached: Boolean): Intent {
            val intent = Intent(context, VideoPlayerActivity::class.java)
            intent.putExtra("title", title)
            intent.putExtra("videoUrl", url)
            intent.putExtra("isVideoCached", cached)
            return intent
        }

        /**
         * In onCreate a "sight" extra takes precedence over the title and URL extras.
         */
        fun newSightIntent(context: Context, sight: Sight): Intent {
            val intent = Intent(context, VideoPlayerActivity::class.java)
            intent.putExtra("sight", sight)
            return intent
        }

        /**
         * Fades the toolbar in or out over 100 ms as the controller shows or hides. The fade-in
         * clears the listener so that a hide listener left from an earlier fade-out cannot set
         * GONE after the toolbar is shown again.
         */
        private fun onControllerVisibilityChanged(activity: VideoPlayerActivity, visibility: Int) {
            if (visibility == View.VISIBLE) {
                val toolbar: Toolbar? = activity.toolbar
                // VISIBLE is set before the fade-in because the fade-out listener leaves the
                // toolbar GONE.
                toolbar?.visibility = View.VISIBLE
                toolbar?.animate()
                        ?.alpha(1f)
                        ?.setDuration(100)
                        ?.setListener(null)
                        ?.start()
            } else {
                activity.toolbar?.animate()
                        ?.alpha(0f)
                        ?.setDuration(100)
                        ?.setListener(ControlsVisibilityAnimatorListener(activity))
                        ?.start()
            }
        }

        /**
         * Lets ControlsVisibilityAnimatorListener reach the toolbar through the activity.
         */
        internal fun findToolbar(activity: VideoPlayerActivity): Toolbar? {
            return activity.toolbar
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_video_player)
        playerView = findViewById(R.id.exo_player_view)
        setupControllerVisibility()

        if(intent.hasExtra("sight")) {
            // The language used for the video URI comes from the tour catalog, but the offline
            // check uses the settings language.
            val sight: Sight = intent.getSerializableExtra("sight") as Sight
            title = sight.getDisplayTitle(this, tourCatalog)
            val language = tourCatalog.resolveLanguage(sight)
            // If the sight has no video URI for the language, the screen closes: there is
            // nothing to play.
            videoUri = sight.getVideoUri(language, this) ?: run { finish(); return }
            val settingsLanguage = settings.language
            videoCached = sight.hasOfflineData(this, settingsLanguage)
        } else {
            title = intent.getStringExtra("title")!!
            videoUri = Uri.parse(intent.getStringExtra("videoUrl"))
            videoCached = intent.getBooleanExtra("isVideoCached", false)
        }

        setToolbarTitle(title)
    }

    override fun onStart() {
        super.onStart()

        startPlaybackIfReady()
    }

    override fun onStop() {
        super.onStop()

        // The position is saved before release so the next initializePlayer can seek to it:
        // stopping at 42000 ms resumes at 42000 ms.
        player?.let { resumePosition = it.currentPosition }
        releasePlayer()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // Immersive mode is applied again on each focus gain.
        if(hasFocus) {
            enableImmersiveMode()
        }
    }

    private fun startPlaybackIfReady() {
            // A screen closed in onCreate has no video.
            if (isFinishing) return
            // When offline with no cached copy, only a toast is shown and no player is built. The
            // next onStart tries again.
            if(isOnline() || videoCached) {
                // Keeps a second player from being built while one still exists.
                if(player == null) {
                    // network is available or video is cached
                    initializePlayer()
                }
            } else {
                Toast.makeText(this, R.string.alert_no_internet, Toast.LENGTH_LONG).show()
            }
    }

    private fun setupControllerVisibility() {
        playerView.setControllerVisibilityListener(StyledPlayerView.ControllerVisibilityListener { visibility ->
            onControllerVisibilityChanged(this, visibility)
        })
    }

    private fun releasePlayer() {
        if(player != null) {
            // The view is detached first so it never holds a released player.
            playerView.player = null
            player!!.release()
            player = null
        }
    }

    private fun createMediaSource(videoUri: Uri): MediaSource {
        // Remote videos are served behind the same Basic auth as the API and the audio.
        val httpFactory = DefaultHttpDataSource.Factory().setDefaultRequestProperties(AuthHelper.getAuthHeaders())
        // DefaultDataSource picks a source by URI scheme: http(s) goes through the authenticated
        // factory, while local and content URIs are read directly.
        val dataSourceFactory = DefaultDataSource.Factory(this, httpFactory)
        return ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(videoUri))
    }

    private fun initializePlayer() {
        val mediaSource = createMediaSource(videoUri)
        val listener = object: Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                super.onPlaybackStateChanged(playbackState)
                // Reaching the end of the video leaves the screen as if back were pressed.
                if (playbackState == Player.STATE_ENDED) {
                    onBackPressed()
                }
            }
        }

        player = ExoPlayer.Builder(this).build()
        player!!.setMediaSource(mediaSource)
        player!!.addListener(listener)
        player!!.prepare()

        playerView.setPlayer(player)
        // The controls hide after 3000 ms without interaction, which triggers the toolbar fade-out
        // through the visibility listener.
        playerView.setControllerShowTimeoutMs(3000)

        // Zero means a first start with nothing to seek to. Only a position saved in onStop is
        // restored.
        if(resumePosition > 0) {
            player?.seekTo(resumePosition)
        }

        // Playback begins as soon as the prepared player is ready.
        player?.playWhenReady = true
    }


}
