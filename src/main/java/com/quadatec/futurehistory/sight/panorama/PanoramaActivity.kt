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
import ta.k0_2
import ta.s_2
import ta.x_2
import xa.b_2

/**
 * Screen for one sight's 360° image. y() is the hotspot callback from b_2 and opens text or video
 * content for the tapped hotspot.
 */
class PanoramaActivity : BaseToolbarActivity(), b_2 {

    private lateinit var viewModel: HotspotViewModel
    private lateinit var plManager: x_2
    private lateinit var orientationProvider: SensorOrientationProvider

    /**
     * The listener only reacts to a missing sensor. The orientation is read directly from yaw and
     * pitch in applyPanorama, so this must run before the image is applied.
     */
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
        plManager = x_2(this).also {
            it.C0(findViewById(android.R.id.content))
            it.s0()
            it.E0()
        }

        val panorama = k0_2().apply {
            e().q(15.0f, 45.0f)
            viewModel.createHotspotItems(this@PanoramaActivity, this@PanoramaActivity)
                .forEach { P(it) }
        }

        // The cache signature is the sight's rank, so a cached bitmap is reused only while the
        // rank stays the same. A different rank loads the image again.
        Glide.with(this)
            .asBitmap()
            .load(viewModel.getImage360Path(this))
            .apply(RequestOptions().signature(ObjectKey(viewModel.sight.rank)))
            .into(object : CustomTarget<Bitmap>() {

                override fun onLoadCleared(placeholder: Drawable?) { }

                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    postPanorama(panorama, resource)
                }
            })
    }

    private fun postPanorama(panorama: k0_2, image: Bitmap) {
        // Applies the image 250 ms later on the main thread, not inside the Glide callback.
        Handler(Looper.getMainLooper()).postDelayed(
            { applyPanorama(panorama, image, this) },
            250
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A launch without the "sight" extra throws here. createIntent always sets it.
        val sightData = intent.getSerializableExtra("sight") as Sight

        val factory = DependencyFactory.createHotspotViewModelFactory(sightData)
        viewModel = ViewModelProvider(this, factory).get(HotspotViewModel::class.java)

        setContentView(R.layout.activity_panorama)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // setupOrientation must run before loadPanorama because applyPanorama reads
        // orientationProvider. Both lateinit fields are set here, before onResume and onDestroy
        // use them.
        setupOrientation()
        loadPanorama()
    }

    override fun onDestroy() {
        plManager.t0()
        super.onDestroy()
    }

    /**
     * Sensors are stopped while paused and restarted in onResume. This also happens after
     * applyPanorama has already stopped them once.
     */
    override fun onPause() {
        plManager.w0()

        orientationProvider.stop()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        plManager.x0()

        orientationProvider.start()
    }

    /**
     * The returned value comes from y0, so every touch is handled by plManager.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = plManager.y0(event)

    private fun showTextHotspot(hotspot: Hotspot.Text) {
        val content = HtmlFormatter.fromHtml(hotspot.text)

        MessageDialogFragment(message = content)
            .show(supportFragmentManager, "PanoramaActivity")
    }

    private fun openVideoHotspot(hotspot: Hotspot.Video) {
        val sightPath = viewModel.getSightPath(
            this,
            (application as FutureHistoryApplication).sightsManager
        )
        val hotspotPath = viewModel.getHotspotImagePath(this, hotspot)
        val hasData = viewModel.isHotspotDownloaded(this, hotspot)
        startActivity(VideoPlayerActivity.newVideoIntent(this, sightPath, hotspotPath, hasData))
    }

    override fun y(hotspotId: Long) {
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

        private fun applyPanorama(panorama: k0_2, image: Bitmap, activity: PanoramaActivity) {
            panorama.J(s_2(image, false))
            // Start the camera where the device is currently facing
            panorama.e().I0(activity.orientationProvider.yaw * -1f, activity.orientationProvider.pitch, 0.5f, false)
            activity.plManager.y(panorama)
            activity.plManager.C()
            activity.plManager.k0()
            // The sensor is only needed for the starting direction, because onOrientationChanged
            // does nothing. It stays stopped until the next onResume.
            activity.orientationProvider.stop()
        }
    }
}
