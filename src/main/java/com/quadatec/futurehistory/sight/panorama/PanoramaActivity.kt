/*
 * Shows the 360° image of the Sight passed in the intent, with hotspots and the image path
 * supplied by a HotspotViewModel built for that sight. onCreate builds the view model, creates the
 * orientation provider and calls loadPanorama, which sets up a PanoramaManager on the content
 * view, builds a SphericalPanorama with its hotspots and has Glide fetch the bitmap. Once the
 * bitmap arrives, applyPanorama runs 250 ms later on the main thread: it sets the image, aims the
 * camera from the sensor heading, hands the panorama to the manager and starts rendering. Pause,
 * resume, destroy and touch events are forwarded to the manager.
 */
package com.quadatec.futurehistory.sight.panorama

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.signature.ObjectKey
import com.quadatec.futurehistory.FutureHistoryApplication
import app.base.BaseToolbarActivity
import app.di.DependencyFactory
import app.dialog.MessageDialogFragment
import hotspots.HotspotViewModel
import app.model.Hotspot
import app.model.Sight
import com.quadatec.futurehistory.sensor.OrientationProvider
import com.quadatec.futurehistory.sensor.SensorOrientationProvider
import com.quadatec.futurehistory.sight.VideoPlayerActivity
import com.quadatec.futurehistory.taunusstein.R
import util.HtmlFormatter
import panorama.ImageHotspotListener
import panorama.PanoramaImage
import panorama.PanoramaManager
import panorama.SphericalPanorama

/**
 * Screen for one sight's 360° image. onHotspotClick() is the hotspot callback and opens text or
 * video content for the tapped hotspot.
 */
class PanoramaActivity : BaseToolbarActivity(), ImageHotspotListener {

    private lateinit var viewModel: HotspotViewModel
    private lateinit var plManager: PanoramaManager
    /**
     * Its yaw and pitch are read once, in applyPanorama, to aim the first view. Its own listener
     * ignores orientation and accuracy updates and only reacts to a missing sensor.
     */
    private lateinit var orientationProvider: SensorOrientationProvider

    private fun setupOrientation() {
        orientationProvider = SensorOrientationProvider(
            this,
            OrientationProvider.Mode.LOOK_THROUGH,
            getSystemService(Context.SENSOR_SERVICE) as SensorManager,
            object : OrientationProvider.Listener {
                override fun onOrientationChanged(orientationDegrees: FloatArray) { }
                override fun onAccuracyChanged(accuracy: Int) { }
                override fun onSensorMissing() {
                    Toast.makeText(this@PanoramaActivity, R.string.augmented_reality_no_compass, Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    private fun loadPanorama() {
        // The manager is attached to the activity's root content view and gets onCreate and
        // enableTouch, in that order, before any panorama is set.
        plManager = PanoramaManager(this).also {
            it.setContentView(findViewById(android.R.id.content))
            it.onCreate()
            it.enableTouch()
        }

        val panorama = SphericalPanorama().apply {
            // Bounds how far the camera can zoom: its field of view stays between 15 and 45.
            camera.setFovRange(15.0f, 45.0f)
            // The activity is passed twice, once as the context and once as the
            // ImageHotspotListener, so taps on these hotspots come back to onHotspotClick.
            viewModel.createHotspotItems(this@PanoramaActivity, this@PanoramaActivity)
                .forEach { addHotspot(it) }
        }

        // Glide's cache key includes sight.rank, so a cached bitmap is reused only while the rank
        // is unchanged; a new rank makes Glide load the image again.
        Glide.with(this)
            .asBitmap()
            .load(viewModel.getImage360Path(this))
            .apply(RequestOptions().signature(ObjectKey(viewModel.sight.rank)))
            .into(object : CustomTarget<Bitmap>() {

                // This target never stores the bitmap, so there is nothing to drop when the load
                // is cleared.
                override fun onLoadCleared(placeholder: Drawable?) { }

                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    postPanorama(panorama, resource)
                }
            })
    }

    private fun postPanorama(panorama: SphericalPanorama, image: Bitmap) {
        // The Handler is bound to the main looper, so applyPanorama runs on the UI thread 250 ms
        // after the bitmap is ready.
        Handler(Looper.getMainLooper()).postDelayed(
            { applyPanorama(panorama, image, this) },
            250
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The extra is put under the key "sight" by createIntent; if it is absent, the cast of
        // null to the non-null Sight type throws.
        val sightData = intent.getSerializableExtra("sight") as Sight

        // ViewModelProvider returns the same HotspotViewModel across configuration changes for
        // this activity, so the factory's sight is only used the first time.
        val factory = DependencyFactory.createHotspotViewModelFactory(sightData)
        viewModel = ViewModelProvider(this, factory).get(HotspotViewModel::class.java)

        setContentView(R.layout.activity_panorama)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // Both lateinit fields must be set here in onCreate, because onResume and onPause use them
        // straight away.
        setupOrientation()
        loadPanorama()
    }

    override fun onDestroy() {
        plManager.onDestroy()
        super.onDestroy()
    }

    override fun onPause() {
        plManager.onPause()

        // The sensor is stopped while paused; onResume starts it again.
        orientationProvider.stop()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        plManager.onResume()

        orientationProvider.start()
    }

    /**
     * The returned value comes from plManager, so every touch is handled there.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = plManager.onTouchEvent(event)

    private fun showTextHotspot(hotspot: Hotspot.Text) {
        val content = HtmlFormatter.fromHtml(hotspot.text)

        MessageDialogFragment(message = content)
            .show(supportFragmentManager, "PanoramaActivity")
    }

    private fun openVideoHotspot(hotspot: Hotspot.Video) {
        val sightTitle = viewModel.getSightTitle(
            this,
            (application as FutureHistoryApplication).sightsManager
        )
        val hotspotPath = viewModel.getHotspotVideoPath(this, hotspot)
        val hasData = viewModel.isHotspotDownloaded(this, hotspot)
        startActivity(VideoPlayerActivity.newVideoIntent(this, sightTitle, hotspotPath, hasData))
    }

    override fun onHotspotClick(hotspotId: Long) {
        // An id with no matching hotspot is ignored.
        val hotspot = viewModel.findHotspot(hotspotId) ?: return

        when (hotspot) {
            is Hotspot.Text -> showTextHotspot(hotspot)
            is Hotspot.Video -> openVideoHotspot(hotspot)
        }
    }

    companion object PanoramaLauncher {

        fun createIntent(packageContext: Context, sight: Sight): Intent {
            return Intent(packageContext, PanoramaActivity::class.java).also {
                it.putExtra("sight", sight)
            }
        }

        /**
         * This function lives in the companion but reads the activity's private fields through the
         * passed activity. The image is set first, then the camera is aimed, then the manager gets
         * the panorama and rendering starts. Yaw is negated: a yaw of 90 gives lookAt(-90, pitch,
         * ...). The sensor is stopped at the end because only this first heading is used.
         */
        private fun applyPanorama(panorama: SphericalPanorama, image: Bitmap, activity: PanoramaActivity) {
            panorama.setImage(PanoramaImage(image, false))
            // Start the camera where the device is currently facing
            panorama.camera.lookAt(activity.orientationProvider.yaw * -1f, activity.orientationProvider.pitch, 0.5f, false)
            activity.plManager.setPanorama(panorama)
            activity.plManager.requestRender()
            activity.plManager.startRendering()
            activity.orientationProvider.stop()
        }
    }
}
