/*
 * Delivers an ACTION_STOP intent to SightGeofencingService through the application context, as the
 * counterpart of StartService's ACTION_START.
 */
package app.service

import android.content.Context
import android.content.Intent
import com.quadatec.futurehistory.geofencing.reminder.service.SightGeofencingService

/** Stops the reminder service of the tour. */
class StopService {
    fun stop(context: Context) {
        val intent = Intent(context.applicationContext, SightGeofencingService::class.java).apply {
            action = "ACTION_STOP"
        }
        // A plain startService, unlike StartService's startForegroundService.
        context.applicationContext.startService(intent)
    }
}
