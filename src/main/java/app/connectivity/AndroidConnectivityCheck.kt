/*
 * Reports whether the given context holds location permission, via hasLocationPermission.
 */
package app.connectivity

import android.content.Context
import app.common.hasLocationPermission

class AndroidConnectivityCheck(private val context: Context) : ConnectivityCheck {
    override operator fun invoke(): Boolean {
        return context.hasLocationPermission()
    }
}
