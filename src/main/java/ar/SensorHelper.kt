package ar

import android.app.Activity
import android.view.Surface

/** Holds the display rotation the orientation sensor remaps the device axes to. */
object SensorHelper {

    @JvmStatic
    var displayRotation = Surface.ROTATION_0
        private set

    /** Reads the activity's current display rotation; call it again after the screen turns. */
    @JvmStatic
    fun configure(activity: Activity) {
        @Suppress("DEPRECATION")
        displayRotation = activity.windowManager.defaultDisplay.rotation
    }
}
