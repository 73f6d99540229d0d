/*
 * Launches the game geofencing service in foreground mode with a start action, handing it the
 * tour.
 */
package zentavan

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

class GeofenceServiceStarter {

    fun start(applicationContext: Context, tour: app.model.Tour) {
        val intent = Intent(applicationContext, com.quadatec.futurehistory.geofencing.game.service.GameGeofencingService::class.java).apply {
            action = "ACTION_START"
            putExtra("tour", tour)
        }
        // A foreground start requires the service to call startForeground promptly, or the system
        // stops it.
        ContextCompat.startForegroundService(applicationContext, intent)
    }

}
