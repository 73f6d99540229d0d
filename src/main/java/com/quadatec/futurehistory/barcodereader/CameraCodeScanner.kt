package com.quadatec.futurehistory.barcodereader

import android.app.Activity
import android.hardware.Camera
import android.view.ViewGroup
import camera.CameraPreview
import com.quadatec.futurehistory.barcodereader.ui.camera.GraphicOverlay

/**
 * The plain scanner: shows the back camera's preview and sizes the overlay to it. It has no
 * decoder of its own, so it reports no code.
 */
@Suppress("DEPRECATION")
class CameraCodeScanner(private val activity: Activity) : CodeScanner {

    private var camera: Camera? = null
    private var preview: CameraPreview? = null
    private var container: ViewGroup? = null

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
    }

    override fun stop() {
        preview?.let {
            it.stopPreview()
            container?.removeView(it)
        }
        preview = null
        container = null
        camera?.release()
        camera = null
    }

    private companion object {
        const val CAMERA_ID = 0
    }
}
