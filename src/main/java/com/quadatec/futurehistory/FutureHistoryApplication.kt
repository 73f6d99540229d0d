package com.quadatec.futurehistory

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build

import privacy.PrivacySettings
import app.sight.SightApi
import app.sight.SightsManager
import app.sight.TourPreferences

import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Holds the app-wide settings, API and sights manager; the lateinit fields are set in onCreate,
 * and reading them earlier throws.
 */
class FutureHistoryApplication : Application() {
    lateinit var settings: TourPreferences
    lateinit var api: SightApi
    lateinit var sightsManager: SightsManager
    var shouldDownloadAllTours = false

    private fun createGeofencingChannel() {
        // Notification channels exist only from Android 8.0 (API 26); older versions post without
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = "Geofencing Service Channel"
            val channelImportance = NotificationManager.IMPORTANCE_HIGH
            // Once a channel is created, the app can no longer change its importance, so a
            // different setup needs a new id.
            val channelId = "geofencingServiceChannel"
            val notificationChannel = NotificationChannel(
                channelId,
                channelName,
                channelImportance
            )
            notificationChannel.setShowBadge(false)
            notificationChannel.enableVibration(true)
            (this.getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(notificationChannel)
            // The tour download service (MelreVioService) posts its progress on this channel.
            (this.getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel("melreVioChannel", "Tour Download", NotificationManager.IMPORTANCE_LOW))
        }
    }

    private fun disableAnalytics() {
        val analytics = FirebaseAnalytics.getInstance(this)
        analytics.setAnalyticsCollectionEnabled(false)
        analytics.resetAnalyticsData()
    }

    private fun enableAnalytics() {
        val analytics = FirebaseAnalytics.getInstance(this)
        analytics.setAnalyticsCollectionEnabled(true)
    }

    // Crash reporting and analytics follow the user's consent.
    private fun configureTelemetry() {
        // Each branch sets both services, so withdrawn consent actively switches collection off.
        val isAllowed = PrivacySettings.get(applicationContext).isTrackingAllowed()
        if (isAllowed) {
            enableCrashlytics()
            enableAnalytics()
        } else {
            disableCrashlytics()
            disableAnalytics()
        }
    }

    private fun enableCrashlytics() {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
    }

    private fun disableCrashlytics() {
        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.setCrashlyticsCollectionEnabled(false)
        crashlytics.deleteUnsentReports()
    }

    /**
     * A change of language always resets the selected tour to none; null is passed on to
     * settings unchanged.
     */
    fun changeLanguage(language: String?) {
        settings.setLanguage(language)
        sightsManager.setSelectedTour(null)
    }

    override fun onCreate() {
        super.onCreate()

        val appContext = this.applicationContext
        this.settings = TourPreferences(appContext)
        this.api = SightApi(appContext)
        this.sightsManager = SightsManager.getInstance()
        // Settings and API must be built first because init receives them.
        this.sightsManager.init(this.settings, this.api)

        // Firebase's own start-up provider is not in the manifest, so the default app is set up
        // here from the google_app_id etc. string resources before the telemetry calls need it.
        FirebaseApp.initializeApp(this)
        configureTelemetry()

        this.createGeofencingChannel()
    }

}
