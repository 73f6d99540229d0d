/*
 * Checks runtime permission grants on a Context for location and for posting notifications.
 */
package app.common

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

private fun Context.hasCoarseLocationPermission() =
    ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.ACCESS_COARSE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

private fun Context.hasFineLocationPermission() =
    ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

/**
 * Both coarse and fine location must be granted; a grant of coarse location alone returns false.
 */
fun Context.hasLocationPermission() = hasCoarseLocationPermission() && hasFineLocationPermission()

/**
 * Compares the grant state of POST_NOTIFICATIONS against PERMISSION_GRANTED for this context.
 */
fun Context.hasNotificationPermission() = ContextCompat.checkSelfPermission(
    this,
    Manifest.permission.POST_NOTIFICATIONS
) == PackageManager.PERMISSION_GRANTED
