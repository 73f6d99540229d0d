/*
 * Shows a sight's video in AR. After checking OpenGL ES support, camera permission and ARCore
 * installation, it streams the video with a MediaPlayer into an ExternalTexture that a chroma-key
 * model samples. It then places that model on the first tapped horizontal plane. Once the fragment
 * reports the session configured, a per-frame scene listener waits for a prepared video and a
 * detected plane before showing the credits text. Load or playback failures and the end of the
 * video close the activity, and unsupported devices are offered the plain video player.
 */
package com.quadatec.futurehistory.sight.ar.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import app.base.BaseToolbarActivity
import app.config.AuthHelper
import app.config.BuildFlavor
import app.dialog.ConfirmDialogFragment
import app.logging.Logs
import app.model.Sight
import app.permission.CameraPermission
import com.quadatec.futurehistory.sight.VideoPlayerActivity
import com.quadatec.futurehistory.taunusstein.R
import com.google.ar.core.Anchor
import com.google.ar.core.ArCoreApk
import com.google.ar.core.Plane
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException
import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.Scene
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.ExternalTexture
import com.google.ar.sceneform.rendering.ModelRenderable
import java.io.FileNotFoundException

class AugmentedRealityExtendedActivity : BaseToolbarActivity(), FutureHistoryArFragment.OnCompleteListener {

    companion object {
        // GreenScreen will be filtered out.
        private val chromaKeyColor = Color(0.1843f, 1.0f, 0.098f)

        /**
         * Passes the sight as a serializable extra under the key that onCreate reads back with
         * getSerializableExtra.
         */
        fun createIntent(packageContext: Context, sight: Sight): Intent {
            val intent = Intent(packageContext, AugmentedRealityExtendedActivity::class.java)
            intent.putExtra("sight", sight)
            return intent
        }
    }

    private lateinit var sight: Sight
    /**
     * Assigned first thing in onCreate and read in onResume, so it must be set before any other
     * lifecycle step uses it.
     */
    private lateinit var supportedDevice: SupportedDeviceStatus

    private data class SupportedDeviceStatus(val isSupported: Boolean, val errorMessage: String)

    private lateinit var arFragment: FutureHistoryArFragment

    /**
     * Created once in onCreate and added and removed as the same instance, so removeUpdateListener
     * detaches exactly the listener that onComplete added.
     */
    private lateinit var sceneOnUpdateListener: Scene.OnUpdateListener

    /**
     * Starts true so the first requestInstall call may prompt the user. After INSTALL_REQUESTED it
     * becomes false, so the next onResume, on return from the install flow, does not prompt again.
     */
    private var userRequestedInstall = true
    /**
     * Guards initVideoTexture so that repeated onResume calls build only one texture, player and
     * model.
     */
    private var externalTextureCreated = false

    private var videoRenderable: ModelRenderable? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Set by onVideoPrepared; onFrameUpdate waits for it before showing the credits.
     */
    private var videoPrepared = false
    /**
     * Stays non-null after the first tap, which makes the tap listener ignore every later tap, so
     * only one video is ever placed.
     */
    private var anchor: Anchor? = null
    private lateinit var loadVideoContainer: LinearLayout
    private lateinit var arVideoDescriptionTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast throws if no sight extra is present.
        sight = intent.getSerializableExtra("sight") as Sight

        // Unsupported devices never reach initViews, so arFragment and the views stay
        // uninitialized; the isSupported check in onResume keeps them from being touched.
        supportedDevice = checkDeviceSupport(this)
        if (supportedDevice.isSupported) {
            checkCameraPermission()
        } else {
            showNoArSupportDialog("This device does not support AR. ${supportedDevice.errorMessage} Do you " +
                    "want to view the AR video using the video player?")
        }

        sceneOnUpdateListener = Scene.OnUpdateListener {
            onFrameUpdate()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Does nothing if loadVideo never created a player.
        releaseMediaPlayer()
    }

    override fun onResume() {
        Logs.forest.logDebug("[AR] onResume()")
        super.onResume()

        // Granted camera permission means initViews already ran, either from onCreate or from the
        // permission result, so arFragment exists when the texture is set up. The check repeats on
        // each resume until the texture is built.
        if (supportedDevice.isSupported && !externalTextureCreated
                && CameraPermission.isCameraPermissionGranted(this)
                && ensureArCoreInstalled()) {
            initVideoTexture()
        }
    }

    private fun ensureArCoreInstalled(): Boolean {
        try {
            // INSTALLED means ARCore is usable. INSTALL_REQUESTED means an install flow was
            // started, so this resume stops and the next one tries again.
            return when (ArCoreApk.getInstance().requestInstall(this, userRequestedInstall)) {
                ArCoreApk.InstallStatus.INSTALLED -> true

                ArCoreApk.InstallStatus.INSTALL_REQUESTED -> {
                    userRequestedInstall = false
                    false
                }
            }
        } catch (e: UnavailableUserDeclinedInstallationException) {
            // Each catch shows a toast, logs the exception and finishes the activity, then falls
            // through to return false.
            val message = "Please install ARCore."
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            Logs.forest.logError("ARExtendedActivity", message, e)
            finish()
        } catch (e: UnavailableArcoreNotInstalledException) {
            val message = "Please install ARCore."
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            Logs.forest.logError("ARExtendedActivity", message, e)
            finish()
        } catch (e: UnavailableDeviceNotCompatibleException) {
            val message = "This device does not support AR."
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            Logs.forest.logError("ARExtendedActivity", message, e)
            finish()
        } catch (e: Exception) {
            val message = e.toString()
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            Logs.forest.logError("ARExtendedActivity", message, e)
            finish()
        }
        return false
    }


    private fun initVideoTexture() {
        if (externalTextureCreated) {
            return
        }
        // One ExternalTexture is shared: loadVideo points the player's surface at it, and
        // loadVideoRenderable binds it to the model's videoTexture parameter.
        val externalTexture = ExternalTexture()
        loadVideo(this, externalTexture)
        loadVideoRenderable(this, externalTexture)
        externalTextureCreated = true
    }

    /**
     * Called by FutureHistoryArFragment from getSessionConfiguration, so frame updates start only
     * after the AR session is configured.
     */
    override fun onComplete() {
        addUpdateListener()
    }

    private fun addUpdateListener() {
        arFragment.arSceneView?.scene?.addOnUpdateListener(sceneOnUpdateListener)
    }

    private fun removeUpdateListener() {
        arFragment.arSceneView?.scene?.removeOnUpdateListener(sceneOnUpdateListener)
    }

    private fun onFrameUpdate() {
        // Runs on every scene frame. getUpdatedTrackables returns only planes that changed in this
        // frame. The first such frame after the video is prepared shows the credits and detaches
        // the listener, so this fires at most once.
        val frame = arFragment.arSceneView?.arFrame
        if (frame != null) {
            val detectedPlanes =
                    frame.getUpdatedTrackables(Plane::class.java)
            if (videoPrepared && detectedPlanes.isNotEmpty()) {
                showArVideoDescription()
                removeUpdateListener()
            }
        }
    }

    private fun showArVideoDescription() {
        // With no credits, the text view keeps the visibility set by the layout.
        sight.credits?.let {
            arVideoDescriptionTextView.text = it
            arVideoDescriptionTextView.visibility = View.VISIBLE
        }
    }

    private fun hideArVideoDescription() {
        arVideoDescriptionTextView.visibility = View.GONE
    }

    /**
     * The fragment and views are looked up here, so every method touching arFragment,
     * loadVideoContainer or arVideoDescriptionTextView relies on this having run first.
     */
    private fun initViews() {
        setContentView(R.layout.activity_augmented_reality_extended)
        super.findAndSetupToolbar()
        arFragment = supportFragmentManager.findFragmentById(R.id.ux_fragment) as FutureHistoryArFragment
        loadVideoContainer = findViewById(R.id.load_video_container)
        arVideoDescriptionTextView = findViewById(R.id.ar_video_description_text_view)
    }

    private fun openVideoPlayer() {
        startActivity(VideoPlayerActivity.newSightIntent(this, sight))
        // Finishing removes this activity, so leaving the player does not return to it.
        finish()
    }

    /**
     * Both buttons end this activity: cancel finishes it directly, and confirm finishes it through
     * openVideoPlayer.
     */
    private fun showNoArSupportDialog(message: String) {
        val supportDialogFragment = ConfirmDialogFragment("No AR support",
                message,
                object : ConfirmDialogFragment.ConfirmListener {
                    override fun onCancel(dialog: DialogFragment) {
                        dialog.dismiss()
                        this@AugmentedRealityExtendedActivity.finish()
                    }

                    override fun onConfirm() {
                        openVideoPlayer()
                    }
                })
        supportDialogFragment.show(supportFragmentManager, "ARExtendedActivity")
    }

    /**
     * If camera permission not given request permission else initialize AR.
     */
    private fun checkCameraPermission() {
        if (CameraPermission.isCameraPermissionGranted(this)) {
            initViews()
        } else {
            CameraPermission.requestCameraPermission(this)
        }
    }

    private fun checkDeviceSupport(activity: Activity): SupportedDeviceStatus {
        // glEsVersion is a string such as "3.2", which parses to 3.2 and passes. A value like
        // "2.0" parses to 2.0, falls below 3.0, and yields the message shown in the no-support
        // dialog.
        val openGlVersionString =
                (activity.getSystemService(android.app.Activity.ACTIVITY_SERVICE) as android.app.ActivityManager)
                        .deviceConfigurationInfo
                        .glEsVersion
        if (java.lang.Double.parseDouble(openGlVersionString) < 3.0) {
            Logs.forest.logError("ARExtendedActivity", "OpenGL requires to be updated.")
            return SupportedDeviceStatus(false, "Sceneform requires OpenGL 3.0 support.")
        }
        return SupportedDeviceStatus(true, "")
    }

    private fun hideLoadVideoContainer() {
        loadVideoContainer.visibility = View.GONE
    }

    private fun hidePlaneRenderer() {
        // Called once the video is placed; it clears the credits and stops drawing detected
        // planes.
        hideArVideoDescription()
        arFragment.arSceneView?.planeRenderer?.setEnabled(false)
        arFragment.arSceneView?.planeRenderer?.setVisible(false)
    }

    private fun loadVideo(activity: Activity, externalTexture: ExternalTexture) {
        val videoUri: Uri?
        // Sample builds play a public sample video.
        if (BuildFlavor.isSampleBuild()) {
            videoUri = Uri.parse("https://media.example/apk-download/ar-chroma-sample-lion.mp4")
        } else {
            // Non-sample builds resolve the video URI for the sight in the language returned here.
            val language = tourCatalog.resolveLanguage(sight)
            videoUri = sight.getVideoUri(language, activity)
        }
        val player = MediaPlayer()
        // Stored before setDataSource, so releaseMediaPlayer frees the player even when loading
        // fails.
        mediaPlayer = player
        try {
            player.setDataSource(activity, videoUri!!, AuthHelper.getAuthHeaders())
        } catch (exception: RuntimeException) {
            handlePlaybackFailure(exception)
            return
        } catch (exception: FileNotFoundException) {
            handlePlaybackFailure(exception)
            return
        }

        player.setSurface(externalTexture.surface)
        // Reaching the end of the video closes the AR screen.
        player.setOnCompletionListener { activity.finish() }
        player.setOnPreparedListener { onVideoPrepared(externalTexture) }
        player.setOnErrorListener { _, what, extra -> handleVideoError(what, extra) }

        try {
            // Preparation runs in the background, and onVideoPrepared follows through the prepared
            // listener; a player in the wrong state throws here and ends the activity.
            player.prepareAsync()
        } catch (exception: IllegalStateException) {
            handlePlaybackFailure(exception)
        }
    }

    private fun releaseMediaPlayer() {
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call the completion
     * listener.
     */
    private fun handleVideoError(what: Int, extra: Int): Boolean {
        Logs.forest.logDebug("ARExtendedActivity", "MediaPlayer.OnErrorListener() " +
                "called. what: $what, extra: $extra.")
        Toast.makeText(this, R.string.augmented_reality_loading_video_failed, Toast.LENGTH_LONG).show()
        finish()
        return true
    }

    private fun handlePlaybackFailure(exception: Exception?) {
        Logs.forest.logDebug("ARExtendedActivity", exception.toString())
        Toast.makeText(this, R.string.augmented_reality_loading_video_failed, Toast.LENGTH_LONG).show()
        finish()
    }

    private fun onVideoPrepared(externalTexture: ExternalTexture) {
        Logs.forest.logDebug("ARExtendedActivity", "MediaPlayer.OnPreparedListener(): MediaPlayer prepared "
                + "successfully.")
        videoPrepared = true
        hideLoadVideoContainer()
        // Taps are accepted only from here on, because the tap handler reads the video size from
        // the prepared player.
        setupTapListener(externalTexture)
    }

    /**
     * Loads the 3D model of the video surface.
     */
    private fun loadVideoRenderable(activity: Activity, externalTexture: ExternalTexture) {
        // Loading is asynchronous, and videoRenderable stays null until it completes, so early
        // taps are ignored. On failure only a log entry is written and the renderable stays null.
        ModelRenderable.builder()
                .setSource(activity, R.raw.chroma_key_video)
                .build()
                .thenAccept { renderable ->
                    videoRenderable = renderable
                    renderable.material.setExternalTexture("videoTexture", externalTexture)
                    renderable.material.setFloat4("keyColor", chromaKeyColor)
                }
                .exceptionally {
                    Logs.forest.logError("ARExtendedActivity", "Error loading video renderable.")
                    null
                }
    }


    /**
     * Creates and positions an Anchor in the scene when the user taps at a detected plane.
     */
    private fun setupTapListener(externalTexture: ExternalTexture) {
        arFragment.setOnTapArPlaneListener { hitResult, _, _ ->
            if (videoRenderable == null) {
                return@setOnTapArPlaneListener
            }
            if (anchor != null) {
                return@setOnTapArPlaneListener
            }

            // The anchor keeps the node fixed at the tapped point on the plane as tracking
            // updates.
            anchor = hitResult.createAnchor()
            val anchorNode = AnchorNode(anchor)
            anchorNode.setParent(arFragment.arSceneView?.scene)

            // Create the video node and add it to the anchor.
            val videoNode = Node()
            videoNode.setParent(anchorNode)

            // Scale node to the video's aspect ratio.
            val videoWidth = mediaPlayer!!.videoWidth.toFloat()
            val videoHeight = mediaPlayer!!.videoHeight.toFloat()
            // Height is fixed at 1.6 and width follows the video's ratio. For example, a 1920 by
            // 1080 video gives a width of 1.6 × 1920 / 1080 ≈ 2.84.
            videoNode.localScale = Vector3(1.6f * (videoWidth / videoHeight), 1.6f, 1f)

            // A playing player is already delivering frames, so the model can show at once;
            // otherwise the player is started here.
            if (mediaPlayer!!.isPlaying) {
                videoNode.renderable = videoRenderable
            } else {
                mediaPlayer?.start()
                // Wait to set the renderable until the first frame of the  video becomes available.
                externalTexture.surfaceTexture.setOnFrameAvailableListener {
                    videoNode.renderable = videoRenderable
                    // Clearing the listener makes the renderable assignment happen only on the
                    // first frame.
                    externalTexture.surfaceTexture.setOnFrameAvailableListener(null)
                }
            }

            hidePlaneRenderer()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        // 42 is the camera permission request code.
        if (requestCode != 42) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }
        // An empty result means the request was interrupted, and it is treated like a denial.
        if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // Permission denied.
            Toast.makeText(this, "Camera permission is needed to run the Augmented Reality feature.",
                    Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // Permission granted.
        initViews()
    }
}
