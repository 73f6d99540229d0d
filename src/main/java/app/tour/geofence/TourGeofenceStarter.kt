/*
 * Starts location tracking for a tour through one of two backends, the sight geofencing controller
 * or the game geofencing cache. The choice depends on two feature flags and on whether the tour is
 * a game tour. Either start first passes a notification permission check. Stopping tears down both
 * backends.
 */
package app.tour.geofence

import android.content.Context
import android.os.Build
import app.common.hasNotificationPermission
import app.model.Tour
import com.quadatec.futurehistory.geofencing.common.controller.PostNotificationsPermissionException
import geofencing.SightCacheImpl
import zentavan.FlavorHolder
import tour.service.TourServiceController

public class TourGeofenceStarter internal constructor(
    private val gameGeofencing: SightCacheImpl,
    private val sightGeofencing: TourServiceController = TourServiceController(),
    private val isGameFeatureAvailable: FlavorHolder = FlavorHolder(),
    private val isReminderFeatureAvailable: ReminderFeatureHolder = ReminderFeatureHolder(),
) {
  /**
   * On Android 13 and later without the notification permission, this throws before action runs;
   * on older versions action always runs.
   */
  private fun runWithNotificationPermission(context: Context, action: () -> Unit) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        !context.hasNotificationPermission()
    ) {
      throw PostNotificationsPermissionException("Missing Manifest.permission.POST_NOTIFICATIONS")
    }
    action()
  }

  fun startTour(
      context: Context,
      tour: Tour,
  ) {
    // The reminder flag wins, except for a game tour in a build with the game, which gets the game
    // backend only. With both off, nothing starts and nothing is thrown.
    if (isReminderFeatureAvailable.isEnabled() && !(isGameFeatureAvailable.isEnabled() && tour.isGameEnabled())) {
      runWithNotificationPermission(context) { sightGeofencing.startTour(context, tour) }
    } else if (isGameFeatureAvailable.isEnabled()) {
      runWithNotificationPermission(context) { gameGeofencing.start(context, tour) }
    }
  }

  /**
   * Stops both backends, whichever one startTour used.
   */
  fun removeGeofences(context: Context) {
    sightGeofencing.stopTour(context)
    gameGeofencing.stop(context)
  }
}
