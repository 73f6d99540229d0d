/*
 * Returns true only when both the GPS and network location providers are enabled. The system
 * LocationManager is fetched and queried again on each invocation, so the result follows changes
 * to provider settings.
 */
package app.connectivity

import android.content.Context
import android.location.LocationManager

class GpsAndNetworkLocationCheck(private val context: Context) : LocationCheck {
    override operator fun invoke(): Boolean {
        val locationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        return gpsEnabled && networkEnabled
    }
}
