package com.quadatec.futurehistory.barcodereader

import android.hardware.Camera
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import camera.CameraPreview
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.quadatec.futurehistory.barcodereader.ui.camera.GraphicOverlay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The camera scanner: shows the back camera's preview, sizes the overlay to it and reads QR codes
 * from the preview frames with ZXing, one frame at a time off the main thread; frames that come
 * while one is read are skipped.
 */
@Suppress("DEPRECATION")
class CameraCodeScanner(private val activity: AppCompatActivity) : CodeScanner {

    private var camera: Camera? = null
    private var preview: CameraPreview? = null
    private var container: ViewGroup? = null
    private var reading: Job? = null

    override fun start(preview: ViewGroup, overlay: GraphicOverlay<*>, listener: (String) -> Unit) {
        val camera = CameraPreview.getCameraInstance(CAMERA_ID) ?: return
        this.camera = camera
        CameraPreview.setCameraDisplayOrientation(activity, CAMERA_ID, camera)
        val cameraPreview = CameraPreview(activity, camera)
        this.preview = cameraPreview
        this.container = preview
        preview.addView(cameraPreview)
        val size = camera.parameters.previewSize
        overlay.setCameraInfo(size.width, size.height, Camera.CameraInfo.CAMERA_FACING_BACK)
        camera.setPreviewCallback { frame, _ ->
            if (reading?.isActive != true) {
                reading = activity.lifecycleScope.launch {
                    withContext(Dispatchers.Default) { read(frame, size.width, size.height) }?.let(listener)
                }
            }
        }
    }

    override fun stop() {
        reading?.cancel()
        reading = null
        preview?.let {
            it.stopPreview()
            container?.removeView(it)
        }
        preview = null
        container = null
        camera?.setPreviewCallback(null)
        camera?.release()
        camera = null
    }

    private companion object {
        const val CAMERA_ID = 0

        /** The text of the QR code in a preview frame (NV21: its first plane is the luminance), or null. */
        fun read(frame: ByteArray, width: Int, height: Int): String? = try {
            val source = PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false)
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            null
        }
    }
}
