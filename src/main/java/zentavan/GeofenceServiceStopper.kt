/*
 * Asks the game geofencing service to stop by delivering a stop action through a regular
 * start-service call.
 */
package zentavan

import android.content.Context
import android.content.Intent

class GeofenceServiceStopper {

    fun stop(applicationContext: Context) {
        val intent = Intent(
            applicationContext,
            com.quadatec.futurehistory.geofencing.game.service.GameGeofencingService::class.java
        ).apply {
            action = "ACTION_STOP"
        }
        applicationContext.startService(intent)
    }

}
