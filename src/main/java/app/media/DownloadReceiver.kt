package app.media

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the tour download progress that media.DownloadNotifier broadcasts and hands it to the listener. */
class DownloadReceiver(private val listener: DownloadListener) : BroadcastReceiver() {

    interface DownloadListener {
        fun onDownloadProgress(tourId: Int, progress: Float)

        /** The tour is fully downloaded; notifyUser is true when its download was asked to tell the user. */
        fun onDownloadComplete(tourId: Int, notifyUser: Boolean)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val tourId = intent.getIntExtra(EXTRA_TOUR_ID, -1)
        val progress = intent.getFloatExtra(EXTRA_PROGRESS, 0f)
        if (progress >= 1f) {
            listener.onDownloadComplete(tourId, intent.getBooleanExtra(EXTRA_NOTIFY_USER, false))
        } else {
            listener.onDownloadProgress(tourId, progress)
        }
    }

    companion object {
        const val ACTION = "com.quadatec.futurehistory.service.download"
        const val EXTRA_TOUR_ID = "tourId"
        const val EXTRA_PROGRESS = "progress"
        const val EXTRA_NOTIFY_USER = "notifyUser"
    }
}
