/*
 * Runs a foreground location service that posts one notification per sight when the user comes
 * within 15 meters of a sight in the current tour. startTour first adds the ids from the first
 * value of mediaStore to the notified list in the background. It then collects location updates
 * every 4 seconds in the service scope and measures the spherical distance to each sight not yet
 * notified. A hit records the id, posts a notification that opens SightDetailActivity for that
 * sight, and calls markVisited in a new coroutine. The ongoing tracking notification, titled with
 * the tour title, is shown through startForeground.
 */
package com.quadatec.futurehistory.geofencing.reminder.service

import android.app.PendingIntent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.di.DependencyFactory
import app.logging.Logs
import app.model.Sight
import app.model.Tour
import app.tour.service.LocationService
import com.quadatec.futurehistory.FutureHistoryApplication
import com.quadatec.futurehistory.sight.detail.SightDetailActivity
import com.quadatec.futurehistory.taunusstein.R
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil
import java.util.Locale
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class SightGeofencingService : LocationService() {
    companion object {
        private const val NOTIFICATION_CHANNEL_ID = "geofencingServiceChannel"
        private const val GEOFENCE_RADIUS_METERS = 15.0
        private const val LOCATION_UPDATE_INTERVAL_SECONDS = 4
    }

    /**
     * Holds the ids filled from mediaStore and by each geofence hit. Any sight whose id is here is
     * skipped on every later location update.
     */
    private val notifiedSightIds = mutableListOf<Int>()

    override fun startTour(tour: Tour) {
        val trackingNotificationBuilder =
            NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_my_location_black_24dp)
                .setContentText(getString(R.string.sight_geofencing_tracking_enabled_notification_title))
                .setOngoing(true)

        val mediaStore = DependencyFactory.createGetVisitedSights(this.application as FutureHistoryApplication)
        scope.launch {
            notifiedSightIds += mediaStore().first()
        }

        // Catch swallows errors from the location stream, but the flow then completes, so no
        // further updates are processed after one.
        locationClient
            .getLocationUpdates(LOCATION_UPDATE_INTERVAL_SECONDS.seconds)
            .catch { /* ignore */ }
            .onEach { location ->
                val currentLatLng = LatLng(location.latitude, location.longitude)
                tour.sights.forEach { sight ->
                    if (notifiedSightIds.contains(sight.sightId)) {
                        return@forEach
                    }
                    val latLng = LatLng(sight.latitude, sight.longitude)
                    val distance = SphericalUtil.computeDistanceBetween(currentLatLng, latLng)
                    Logs.log("[Geofencing] Distance to ${sight.sightId}: $distance")
                    // The comparison is strict: 14.9 m triggers a notification, but exactly 15.0 m
                    // does not.
                    if (distance < GEOFENCE_RADIUS_METERS) {
                        notifiedSightIds += sight.sightId
                        // The device's language code, such as "de", selects which sight title goes
                        // into the notification text.
                        val title = Locale.getDefault().language.let(sight::getTitle)
                        val notificationBuilder =
                            NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                                .setSmallIcon(R.drawable.ic_place_black_24dp)
                                .setContentTitle(getString(R.string.app_name))
                                .setContentText(getString(R.string.sight_geofencing_hit_notification_text, title))
                                .setContentIntent(sightPendingIntentFor(sight))
                                .setAutoCancel(true)
                        // The sight id doubles as the notification id, so each sight gets its own
                        // notification and a repeat would replace it.
                        NotificationManagerCompat.from(this)
                            .notify(sight.sightId, notificationBuilder.build())
                        val searchIndex =
                            DependencyFactory.createSetSightVisited(this.application as FutureHistoryApplication)
                        scope.launch {
                            searchIndex.markVisited(sight.sightId)
                        }
                    }
                }
            }
            .launchIn(scope)

        startForeground(1, trackingNotificationBuilder.setContentTitle(tour.title).build())
    }

    /**
     * The sight id is used as the request code so that each sight gets a distinct PendingIntent
     * instead of one being overwritten by the next. FLAG_IMMUTABLE keeps the wrapped intent fixed.
     */
    private fun sightPendingIntentFor(sight: Sight): PendingIntent {
        return PendingIntent.getActivity(
            this,
            sight.sightId,
            SightDetailActivity.createIntent(
                this,
                listOf(sight),
                -1,
                0
            ),
            PendingIntent.FLAG_IMMUTABLE
        )
    }
}
