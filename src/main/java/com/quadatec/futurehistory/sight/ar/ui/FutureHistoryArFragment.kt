/*
 * Configures the ARCore session for horizontal plane finding and tints the detected-plane
 * material, then tells the hosting activity through OnCompleteListener that the session is set up.
 */
package com.quadatec.futurehistory.sight.ar.ui

import android.content.Context
import com.google.ar.core.Config
import com.google.ar.core.Session
import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.ux.ArFragment

class FutureHistoryArFragment : ArFragment() {
    interface OnCompleteListener {
        fun onComplete()
    }

    private var listener: OnCompleteListener? = null

    override fun getSessionConfiguration(session: Session): Config {
        val config = Config(session)
        config.planeFindingMode = Config.PlaneFindingMode.HORIZONTAL
        session.configure(config)

        this.arSceneView.setupSession(session)

        val material = this.arSceneView.planeRenderer.material
        // onComplete runs synchronously after this line, while the tint applies whenever the
        // material future completes.
        material.thenAccept { it.setFloat3("color", createPlaneColor()) }
        this.listener?.onComplete()
        return config
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The hosting context must implement OnCompleteListener; otherwise attaching fails
            // with a ClassCastException that names the context.
            this.listener = context as OnCompleteListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement OnCompleteListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    private fun createPlaneColor(): Color {
        return Color(0.0f, 1.0f, 0.0f)
    }
}
