package com.quadatec.futurehistory.download

import android.content.Context

import app.model.Tour

class TourDownloader {
    fun startMelreVio(context: Context, tour: Tour) {
        val intent = MelreVioService.createCancelIntent(context, tour.id)
        // On Android 8.0+ this throws IllegalStateException if the app is in the background.
        context.startService(intent)
    }

    fun startTourUpdate(context: Context, tour: Tour, remove: Boolean) {
        // Sends the download intent; remove is forwarded as its notify-the-user flag.
        val intent = MelreVioService.createDownloadIntent(context, tour.id, remove)
        context.startService(intent)
    }
}
