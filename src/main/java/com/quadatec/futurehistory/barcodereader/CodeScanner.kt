package com.quadatec.futurehistory.barcodereader

import android.view.ViewGroup
import com.quadatec.futurehistory.barcodereader.ui.camera.GraphicOverlay

/**
 * Reads codes through the camera: shows the camera in the preview container, may draw what it
 * finds into the overlay, and hands each decoded text to the listener.
 */
interface CodeScanner {
    fun start(preview: ViewGroup, overlay: GraphicOverlay<*>, listener: (String) -> Unit)

    fun stop()
}
