package com.quadatec.futurehistory.barcodereader

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.Toast
import app.base.BaseToolbarActivity
import app.permission.CameraPermission
import com.quadatec.futurehistory.barcodereader.ui.camera.GraphicOverlay
import com.quadatec.futurehistory.start.StartActivity
import com.quadatec.futurehistory.taunusstein.R

/**
 * QR code scanner: shows the camera and opens the tour or sight a code links to ("…/tour/<id>"
 * or "…/node/<id>", the sight link shape of the portal) through the start screen.
 */
class BarcodeCaptureActivity : BaseToolbarActivity() {

    private lateinit var scanner: CodeScanner
    private lateinit var preview: FrameLayout
    private lateinit var overlay: GraphicOverlay<*>
    private var lastUnknownCode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_barcode_capture)
        setToolbarTitle(getString(R.string.barcode_capture_title))
        preview = findViewById(R.id.barcode_camera_preview)
        overlay = findViewById(R.id.barcode_graphic_overlay)
        scanner = CameraCodeScanner(this)
    }

    override fun onResume() {
        super.onResume()
        if (isFinishing) return
        if (CameraPermission.isCameraPermissionGranted(this)) {
            scanner.start(preview, overlay) { onCodeRead(it) }
        } else {
            CameraPermission.requestCameraPermission(this)
        }
    }

    override fun onPause() {
        super.onPause()
        scanner.stop()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 42 is CameraPermission's request code. A grant starts the camera in the onResume that
        // follows the permission dialog; a denial closes the screen.
        if (requestCode == 42 && (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(this, R.string.barcode_capture_permission_error_camera, Toast.LENGTH_LONG).show()
            finish()
        }
    }

    private fun onCodeRead(code: String) {
        val intent = createTargetIntent(this, code)
        if (intent == null) {
            // A scanner reports the same code many times a second; the hint is shown once per code.
            if (code != lastUnknownCode) {
                lastUnknownCode = code
                Toast.makeText(this, R.string.barcode_capture_unknown_code, Toast.LENGTH_SHORT).show()
            }
            return
        }
        startActivity(intent)
        finish()
    }

    companion object {
        private val LINK = Regex("/(tour|node)/(\\d+)")

        /** Scanning needs a camera. */
        @Suppress("DEPRECATION")
        val isAvailable: Boolean
            get() = Camera.getNumberOfCameras() > 0

        fun createIntent(context: Context): Intent = Intent(context, BarcodeCaptureActivity::class.java)

        /** The start screen intent for the tour or sight the code links to, or null for any other code. */
        @JvmStatic
        fun createTargetIntent(context: Context, code: String): Intent? {
            val match = LINK.find(code) ?: return null
            val id = match.groupValues[2].toIntOrNull() ?: return null
            return if (match.groupValues[1] == "tour") {
                StartActivity.createTourIntent(context, id)
            } else {
                StartActivity.createSightIntent(context, id)
            }
        }
    }
}
