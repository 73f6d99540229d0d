/*
 * Runs as a foreground location service during a game tour, checking the device position every
 * four seconds and posting a notification that opens an AR screen when the user comes within 25 m
 * of a non-premium sight. The list notifiedIds is the shared state: it is filled once with the
 * sights already discovered for the tour and grows by one id on each hit, so each sight triggers
 * at most once for the life of this service instance. Alongside the tracking, startTour also
 * watches whether the tour counts as finished and, when it does, posts a full-screen notification
 * that leads to the game-finished screen.
 */
package com.quadatec.futurehistory.geofencing.game.service

import android.app.PendingIntent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.quadatec.futurehistory.FutureHistoryApplication
import com.quadatec.futurehistory.geofencing.game.ui.GameFinishedActivity
import com.quadatec.futurehistory.sight.ar.ui.AugmentedRealityActivity
import com.quadatec.futurehistory.sight.ar.ui.AugmentedRealityActivityLandscape
import com.quadatec.futurehistory.taunusstein.R
import com.google.android.gms.maps.model.LatLng
import app.di.DependencyFactory
import com.google.maps.android.SphericalUtil
import java.util.Locale
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import app.logging.Logs
import app.model.Sight
import app.model.Tour
import app.tour.service.LocationService

@Suppress("DEPRECATION")
class GameGeofencingService : LocationService() {
    /**
     * Sight ids that must not trigger a notification again; it is written both by the
     * discovered-sights coroutine and by the location callback.
     */
    private val notifiedIds = mutableListOf<Int>()

    /**
     * The notification is built once before collecting; every true emission of hasFinished reposts
     * it under the same id, so repeated emissions replace the notification rather than stacking,
     * and false emissions post nothing.
     */
    private fun checkHasFinishedGame(tour: Tour) {
        val finishedNotification = NotificationCompat.Builder(this, "geofencingServiceChannel")
            .setSmallIcon(R.drawable.ic_baseline_emoji_events_24)
            .setFullScreenIntent(
                finishGamePendingIntent(tour.id),
                true
            )
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(getString(R.string.geocaching_game_notification_finish_game_text))
            )
            .setContentText(getString(R.string.geocaching_game_notification_finish_game_text))
            .setAutoCancel(true)
            .build()

        val photoRepository = DependencyFactory.createHasFinishedGame(application as FutureHistoryApplication)

        scope.launch {
            photoRepository.hasFinished(tour.id).collectLatest { hasFinished ->
                if (hasFinished) {
                    val notificationManager = NotificationManagerCompat.from(this@GameGeofencingService)
                    // Id 2 keeps this notification apart from the foreground tracking
                    // notification, which uses id 1.
                    notificationManager.notify(2, finishedNotification)
                }
            }
        }
    }

    /**
     * Using tourId as the request code gives each tour its own PendingIntent instead of reusing
     * one created for another tour.
     */
    private fun finishGamePendingIntent(tourId: Int): PendingIntent {
        return PendingIntent.getActivity(
            this,
            tourId,
            GameFinishedActivity.createIntent(this, tourId),
            PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun arPendingIntent(
        sight: Sight,
        tourId: Int,
    ): PendingIntent {
        // An enabled sight opens the landscape AR screen; any other sight opens the standard one.
        val intent = if (sight.isEnabled()) {
            AugmentedRealityActivityLandscape.createIntentWithTour(this, sight, tourId)
        } else {
            AugmentedRealityActivity.createIntentWithTour(
                this,
                sight,
                tourId
            )
        }
        // sightId is the request code, so each sight's notification keeps its own intent.
        return PendingIntent.getActivity(
            this,
            sight.sightId,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )
    }

    override fun startTour(tour: Tour) {
        val trackingNotification = NotificationCompat.Builder(this, "geofencingServiceChannel")
            .setSmallIcon(R.drawable.ic_my_location_black_24dp)
            .setContentText(getString(R.string.sight_geofencing_tracking_enabled_notification_title))
            .setOngoing(true)

        val sightGeoStore = DependencyFactory.createGetDiscoveredSights(application as FutureHistoryApplication)

        // Only the first emission of discovered sights is taken, so sights discovered later in the
        // session are not added here.
        scope.launch {
            notifiedIds.addAll(
                sightGeoStore
                    .getDiscoveredSights(tour.id)
                    .first()
                    .map { it.sightId }
            )
        }

        // The empty catch ends the flow quietly on an upstream error, after which no further hits
        // are detected.
        locationClient.getLocationUpdates(4.seconds)
            .catch { }
            .onEach {
                val currentLocation = LatLng(it.latitude, it.longitude)
                // Premium sights are filtered out again on every update and are never notified.
                val sights = tour.sights.filter { !it.isPremium() }
                for (sight in sights) {
                    if (notifiedIds.contains(sight.sightId)) {
                        continue
                    }
                    // Only a distance below 25 m counts as a hit; any other value leaves the
                    // sight to be checked again on the next update.
                    val distance = SphericalUtil.computeDistanceBetween(
                        currentLocation,
                        LatLng(sight.latitude, sight.longitude)
                    )

                    Logs.log("[Geofencing] Distance to ${sight.sightId}: $distance")

                    // For example, 24.9 m is a hit, while 25.0 m is not.
                    if (distance < 25) {
                        // The id is recorded before the notification is posted, so the next update
                        // already skips this sight.
                        notifiedIds.add(sight.sightId)

                        // The title is chosen by the device's current language code, such as "de"
                        // or "en".
                        val language = Locale.getDefault().language
                        val title = sight.getTitle(language)

                        val notificationBuilder =
                            NotificationCompat.Builder(this, "geofencingServiceChannel")
                                .setSmallIcon(R.drawable.ic_place_black_24dp)
                                .setContentTitle(
                                    getString(
                                        R.string.sight_game_geofencing_hit_notification_title,
                                        title
                                    )
                                )
                                .setContentText(
                                    getString(
                                        R.string.sight_game_geofencing_hit_notification_text,
                                        title
                                    )
                                )
                                .setContentIntent(arPendingIntent(sight, tour.id))
                                .setAutoCancel(true)


                        val notificationManager = NotificationManagerCompat.from(this)
                        // The sight id doubles as the notification id, giving each sight its own
                        // entry in the shade.
                        notificationManager.notify(sight.sightId, notificationBuilder.build())
                    }
                }
            }
            .launchIn(scope)

        // The tracking notification's title is set here to the tour name just before the service
        // enters the foreground with id 1.
        startForeground(1, trackingNotification.setContentTitle(tour.name).build())

        // The finish watch starts only after location tracking and the foreground notification are
        // in place.
        checkHasFinishedGame(tour)
    }

}
