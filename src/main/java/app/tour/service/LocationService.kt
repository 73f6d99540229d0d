/*
 * Base for a started, unbound service that runs a tour's location tracking. Subclasses implement
 * startTour, while this class creates the location client in onCreate, dispatches start and stop
 * intents, and cancels its coroutine scope on destroy.
 */
package app.tour.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.di.DependencyFactory
import app.location.LocationClient
import app.model.Tour
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

abstract class LocationService : Service() {
  abstract fun startTour(tour: Tour)

  lateinit var locationClient: LocationClient

  /**
   * Main-thread scope with a SupervisorJob, so one failed child does not cancel the others; it is
   * cancelled in onDestroy.
   */
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

  override fun onBind(intent: Intent?): IBinder? {
    return null
  }

  override fun onCreate() {
    super.onCreate()

    locationClient = DependencyFactory.createLocationClient(applicationContext)
  }

  override fun onDestroy() {
    super.onDestroy()
    scope.cancel()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A null intent or an unknown action does nothing; ACTION_START expects a Tour under the
    // "tour" extra.
    when (intent?.action) {
      "ACTION_START" -> startTour(intent.getSerializableExtra("tour") as Tour)
      "ACTION_STOP" -> stopSelfAndForeground()
    }

    return super.onStartCommand(intent, flags, startId)
  }

  override fun onTaskRemoved(intent: Intent?) {
    super.onTaskRemoved(intent)
    stopSelfAndForeground()
  }

  private fun stopSelfAndForeground() {
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  companion object
}
