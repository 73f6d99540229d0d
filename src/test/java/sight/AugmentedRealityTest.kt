/*
 * Checks the camera overlay screens opened from a sight's detail. The portrait overlay asks for
 * the camera and starts the preview once its surface exists. It then sets the image's opacity from
 * how far a rotation-vector compass points from the sight's view direction. Without that sensor
 * the slider alone sets the opacity, and the sight menu lists sights in SightComparator order.
 * Landscape sights open the landscape overlay. The extended overlay offers the video player when
 * AR isn't available. With OpenGL ES 3.0 and ARCore present, it places its video once, where the
 * plane is tapped.
 */
package sight

import android.Manifest
import android.app.Activity
import android.app.Application
import java.lang.reflect.Proxy
import android.content.Context
import android.app.ActivityManager
import android.content.pm.ConfigurationInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import app.hotspot.SightMapper
import app.sight.SightComparator
import org.json.JSONArray
import java.io.File
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import app.config.AuthHelper
import app.model.Sight
import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.rendering.ExternalTexture
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.ux.ArFragment
import com.quadatec.futurehistory.sight.VideoPlayerActivity
import com.quadatec.futurehistory.sight.ar.ui.AugmentedRealityExtendedActivity
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import camera.CameraPreview
import com.quadatec.futurehistory.sight.ar.ui.AugmentedRealityActivity
import com.quadatec.futurehistory.sight.ar.ui.AugmentedRealityActivityLandscape
import com.quadatec.futurehistory.taunusstein.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowSensor
import stubs.sceneform.StubArCamera
import testing.Backend
import testing.app
import testing.idleUntil
import testing.launch
import testing.nextStartedIntent
import testing.resetSingletons
import java.time.Duration
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class AugmentedRealityTest {
    @Before
    fun setUp() {
        Backend.start()
        resetSingletons()
        bindableAudioService()
    }

    /** Runs [action] on each activity before its onCreate, as the system sets up its context. */
    private fun beforeCreate(action: (Activity) -> Unit) = app.registerActivityLifecycleCallbacks(
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Application.ActivityLifecycleCallbacks::class.java)) { _, method, args ->
            if (method.name == "onActivityPreCreated") action(args[0] as Activity)
            // Every method of the callback interface returns void, so null is a valid result for
            // each of them.
            null
        } as Application.ActivityLifecycleCallbacks)

    /** A rotation vector for a phone held upright whose back camera looks towards [heading] degrees. */
    private fun lookingAt(heading: Double): FloatArray {
        // Quaternion of a yaw of −heading about the vertical axis times a 90° turn about the x
        // axis that stands the phone upright; the values are x, y, z and then the scalar part.
        val half = Math.toRadians(-heading) / 2
        // k = sin 45° = cos 45° ≈ 0.7071, and the squares of the four values sum to 2k² = 1, a
        // unit quaternion; e.g. heading 0 gives (0.7071, 0, 0, 0.7071), the upright turn alone.
        val k = sin(Math.PI / 4)
        return floatArrayOf((cos(half) * k).toFloat(), (sin(half) * k).toFloat(), (sin(half) * k).toFloat(), (cos(half) * k).toFloat())
    }

    @Test
    fun cameraOverlayAsksForTheCameraAndFollowsTheCompass() {
        // Camera 0 is registered so the screen has a camera to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // A rotation vector sensor is added so the screen has a compass to listen to.
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(sensors).addSensor(rotation)
        val sight = loadSights(101).single()
        openDetail(listOf(sight)).findViewById<View>(R.id.eye_ar_button).performClick()
        val screen = Robolectric.buildActivity(AugmentedRealityActivity::class.java, nextStartedIntent()).setup()
        val activity = screen.get()

        // the permission dialog pauses the screen; the answer comes before the screen resumes
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        screen.pause()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        screen.resume()
        // Robolectric doesn't create the preview's surface, so surfaceCreated is sent to its
        // callbacks to start the preview.
        val preview = activity.findViewById<FrameLayout>(R.id.ar_camera_preview).allViews().filterIsInstance<CameraPreview>().single()
        val holder = shadowOf(preview).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        // The private camera field is read to check that the preview is running.
        assertTrue(shadowOf(activity.javaClass.getDeclaredField("camera").apply { isAccessible = true }.get(activity) as Camera).isPreviewing)
        val overlay = activity.findViewById<ImageView>(R.id.ar_sight_image)
        // The overlay image loads asynchronously.
        idleUntil { overlay.drawable is android.graphics.drawable.BitmapDrawable }

        // the sight's view direction is 137°: full opacity when looking at it, less when turned away
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, lookingAt(137.0)).build())
        assertEquals(1f, overlay.alpha, 0.01f)
        // 155.75° is 18.75° from the sight's 137°, which must give an opacity of 0.75 within 0.02.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, lookingAt(155.75)).build())
        assertEquals(0.75f, overlay.alpha, 0.02f)
        // The sight now lies at a smaller heading than the view, and the left arrow shows.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ar_arrow_left).visibility)
    }

    @Test
    fun sightSelectionListsByViewDirectionAndKeepsTheSliderWithoutCompass() {
        // two sights whose view directions differ by a fraction of a degree; the one listed later is older
        val data = JSONArray(File("stubs/api-server/data/sights.json").readText())
        // Takes the sight with the given id from the JSON, overrides its view direction and maps
        // it; first throws when the id is absent.
        val sight = { id: Int, direction: Double ->
            SightMapper().map((0 until data.length()).map(data::getJSONObject).first { it.getInt("id") == id }.put("viewDirection", direction))
        }
        // 403 looks towards 137.6° and 101 towards 137.3°.
        val (older, newer) = listOf(sight(403, 137.6), sight(101, 137.3))
        // at equal distance the smaller radius comes first too
        assertEquals(listOf(101, 403), listOf(older, newer).sortedWith(SightComparator()).map { it.sightId })

        // no compass on this device: the slider sets the opacity
        val activity = launch(AugmentedRealityActivity.createIntent(app, listOf(older, newer), older))
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(activity).clickMenuItem(R.id.sight_selection)
        // The sight menu opens a popup with one radio button per sight.
        val entries = shadowOf(app).latestPopupWindow.contentView.allViews().filterIsInstance<RadioButton>()
        assertEquals(listOf(true, false), entries.map { it.text.startsWith("Alte Kirche") })
        entries[0].performClick()
        // the slider still sets the opacity, and no compass indicator shows
        val slider = activity.findViewById<SeekBar>(R.id.ar_alpha_seekbar)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Down then up at 80% of the slider's width sets its progress from the touch.
            slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, slider.width * 0.8f, slider.height / 2f, 0))
        }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ar_alpha_indicator).visibility)
        // Opacity is progress over 100, e.g. progress 80 gives 0.8.
        assertEquals(slider.progress / 100f, activity.findViewById<ImageView>(R.id.ar_sight_image).alpha, 0.01f)
    }

    @Test
    fun landscapeSightsOpenTheLandscapeCameraOverlay() {
        // Sight 102 is a landscape sight, so the AR button starts the landscape activity.
        openDetail(loadSights(102)).findViewById<View>(R.id.eye_ar_button).performClick()
        assertEquals(AugmentedRealityActivityLandscape::class.java.name, nextStartedIntent()!!.component!!.className)
    }

    @Test
    fun extendedArWithoutSupportOffersTheVideoPlayer() {
        // Neither the OpenGL ES configuration nor the ARCore package is set up in this test, so
        // the extended screen shows its dialog.
        openDetail(loadSights(203)).findViewById<View>(R.id.eye_video_button).performClick()
        val activity = launch(nextStartedIntent()!!) as AppCompatActivity
        val dialog = (activity.supportFragmentManager.findFragmentByTag("ARExtendedActivity") as DialogFragment).requireDialog() as AlertDialog
        // Accepting starts the video player for the same sight, passed as the "sight" extra, and
        // finishes the AR screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val player = nextStartedIntent()!!
        assertEquals(VideoPlayerActivity::class.java.name, player.component!!.className)
        assertEquals(203, (player.getSerializableExtra("sight") as Sight).sightId)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun extendedArPlacesTheVideoWhereThePlaneIsTapped() {
        val sight = loadSights(203).single()
        // a device with OpenGL ES 3.0 (each activity has its own ActivityManager under Robolectric)
        beforeCreate { shadowOf(it.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .setDeviceConfigurationInfo(ConfigurationInfo().apply { reqGlEsVersion = 0x30000 }) }
        // Applied before each onCreate, so the screen already sees this configuration when it is
        // created.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // ARCore installed (Google Play Services for AR)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.google.ar.core"
            longVersionCode = 262080300
            applicationInfo = ApplicationInfo().apply { packageName = "com.google.ar.core"; enabled = true }
        })
        val video = Uri.parse(sight.getVideoUrl("de"))
        // A 10 000 ms video registered for the source built from the video URL and auth headers.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, video, AuthHelper.getAuthHeaders()), ShadowMediaPlayer.MediaInfo(10_000, 0))
        val players = ArrayList<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        val activity = launch(AugmentedRealityExtendedActivity.createIntent(app, sight)) as AppCompatActivity
        // Loading is over once the loading container is hidden.
        idleUntil { activity.findViewById<View>(R.id.load_video_container).visibility == View.GONE }

        // the camera finds a plane: the video's description shows
        val description = activity.findViewById<TextView>(R.id.ar_video_description_text_view)
        StubArCamera.frame(true)
        assertEquals(View.VISIBLE, description.visibility)
        assertEquals(sight.credits, description.text.toString())

        // a tap on the scene view places the video once; a second tap adds nothing
        val sceneView = (activity.supportFragmentManager.findFragmentById(R.id.ux_fragment) as ArFragment).arSceneView
        repeat(2) {
            // Down and up share the tap's timestamp, and a second of idling follows each tap, so
            // the two taps stay separate.
            val time = SystemClock.uptimeMillis()
            for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                sceneView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, sceneView.width / 2f, sceneView.height / 2f, 0))
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        // single() fails if the second tap added another anchor.
        val anchorNode = sceneView.scene.children.single() as AnchorNode
        assertNotNull(anchorNode.anchor)
        val videoNode = anchorNode.children.single()
        // Only one player was created, and it is playing.
        assertTrue(players.single().isPlaying)
        // The plane renderer is hidden once the video is placed.
        assertEquals(false, sceneView.planeRenderer.isVisible)
        // the video shows from its first frame on
        assertNull(videoNode.renderable)
        val renderable = activity.javaClass.getDeclaredField("videoRenderable").apply { isAccessible = true }.get(activity) as ModelRenderable
        (renderable.material.getParameter("videoTexture") as ExternalTexture).notifyFrameAvailable()
        assertSame(renderable, videoNode.renderable)
    }
}
