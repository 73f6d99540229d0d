/*
 * Checks and requests the CAMERA runtime permission for an Activity, and @JvmStatic lets Java
 * callers invoke both methods as plain static calls.
 */
package app.permission

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object CameraPermission {
    @JvmStatic
    fun isCameraPermissionGranted(activity: Activity): Boolean {
        return ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun requestCameraPermission(activity: Activity) {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.CAMERA),
            PERMISSION_REQUEST_CODE
        )
    }

    /**
     * The permission result is delivered to the Activity's onRequestPermissionsResult together
     * with this request code.
     */
    private const val PERMISSION_REQUEST_CODE = 42
}
