/*
 * Packs the tour id, the progress and the notify-user flag into an intent under DownloadReceiver's
 * action and extra keys. It sends the intent through LocalBroadcastManager, so only receivers
 * registered in this app's process get it.
 */
package media

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.media.DownloadReceiver

/** Sends a tour's download progress (0 to 1) as the local broadcast that DownloadReceiver receives. */
class DownloadNotifier(private val context: Context) {

    fun publishProgress(tourId: Int, progress: Float, notifyUser: Boolean) {
        val intent = Intent(DownloadReceiver.ACTION)
            .putExtra(DownloadReceiver.EXTRA_TOUR_ID, tourId)
            .putExtra(DownloadReceiver.EXTRA_PROGRESS, progress)
            .putExtra(DownloadReceiver.EXTRA_NOTIFY_USER, notifyUser)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }
}
