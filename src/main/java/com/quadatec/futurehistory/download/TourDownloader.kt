package com.quadatec.futurehistory.download

import android.content.Context

import app.model.Tour

class TourDownloader {
    fun cancelMelreVio(context: Context, tour: Tour) {
        val intent = MelreVioService.createCancelIntent(context, tour.id)
        // On Android 8.0+ this throws IllegalStateException if the app is in the background.
        context.startService(intent)
    }

    fun startTourUpdate(context: Context, tour: Tour, notifyUser: Boolean) {
        // Sends the download intent; notifyUser asks the service to tell the user about it.
        val intent = MelreVioService.createDownloadIntent(context, tour.id, notifyUser)
        context.startService(intent)
    }
}
