package app.service

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import app.model.Tour
import com.quadatec.futurehistory.geofencing.reminder.service.SightGeofencingService

/** Starts the reminder service, which tells the user when a sight of the tour is near. */
class StartService {
    fun start(context: Context, tour: Tour) {
        val intent = Intent(context.applicationContext, SightGeofencingService::class.java).apply {
            action = "ACTION_START"
            putExtra("tour", tour)
        }
        ContextCompat.startForegroundService(context.applicationContext, intent)
    }
}
