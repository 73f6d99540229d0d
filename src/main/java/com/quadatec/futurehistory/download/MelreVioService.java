/*
 * Runs tour downloads in the background. Each start intent carries a "tourId", and its "type"
 * extra selects start (0), cancel (1) or cancel-then-start (2). Queued tour ids are kept in the
 * application's TourPreferences. processQueue picks one, stores it in currentTourId and tour, and
 * posts a message to DownloadHandler on a background HandlerThread. The handler fetches sights one
 * at a time while updating notification 42 and the DownloadNotifier. finishDownload removes the id
 * and calls processQueue again, so tours follow one another until none remain and the service
 * stops itself; when offline, one retry is posted thirty seconds later.
 */
package com.quadatec.futurehistory.download;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;

import com.quadatec.futurehistory.FutureHistoryApplication;
import com.quadatec.futurehistory.taunusstein.R;

import java.util.List;

import app.di.DependencyFactory;
import media.DownloadNotifier;
import app.media.MediaCache;
import app.media.SightLookup;
import app.model.Sight;
import app.model.Tour;
import app.network.Network;
import app.sight.TourPreferences;

public class MelreVioService extends Service {

    /**
     * True from handleMessage until finishDownload; while it is set, processQueue posts nothing.
     */
    private boolean downloading;
    /**
     * Set while a delayed retry is pending, so repeated offline calls post only one retry;
     * retryDownload clears it.
     */
    private boolean retryScheduled;
    private Tour tour;
    private DownloadHandler handler;
    private DownloadNotifier notifier;
    private SightLookup tourManager;
    /**
     * -1 means no tour is selected; findNextTourToDownload sets it and finishDownload resets it.
     */
    private int currentTourId = -1;
    /**
     * Holds the latest start id; stopSelf with it does not stop the service if a newer start
     * request has arrived since.
     */
    private int startId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        tourManager = DependencyFactory.createTourLookup((FutureHistoryApplication) getApplication());

        notifier = new DownloadNotifier(this);

        // Downloads run on this thread's looper, one message after another, away from the main
        // thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Looper serviceLooper = thread.getLooper();
        handler = new DownloadHandler(serviceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, so there is no request to act on.
        if (intent == null) {
            return START_STICKY;
        }
        int tourId = intent.getIntExtra("tourId", -1);
        boolean shouldNotifyUserAboutMelreVio = intent.getBooleanExtra("shouldNotifyUserAboutMelreVio", false);

        this.startId = startId;
        // Type 2 cancels first, which deletes any partial download, and then queues the tour
        // again, so it is fetched from the start.
        switch (intent.getIntExtra("type", -1)) {
            case 0:
                startDownload(tourId, shouldNotifyUserAboutMelreVio);
                break;
            case 1:
                cancelTour(tourId);
                break;
            case 2:
                cancelTour(tourId);
                startDownload(tourId, shouldNotifyUserAboutMelreVio);
                break;
            default:
                break;
        }

        return START_STICKY;
    }

    private void scheduleRetry(final boolean shouldNotifyUserAboutMelreVio) {
        if (retryScheduled) {
            return;
        }
        retryScheduled = true;
        // A Handler built without a looper uses the calling thread's looper. processQueue runs on
        // the main thread from onStartCommand and on the download thread from finishDownload, and
        // both threads have loopers. The delay is thirty seconds.
        android.os.Handler bgHandler = new android.os.Handler();
        bgHandler.postDelayed(() -> retryDownload(shouldNotifyUserAboutMelreVio), DateUtils.MINUTE_IN_MILLIS / 2);
    }

    /**
     * Removing the id from the queue is also how a running download is stopped, because
     * downloadTour checks the queue after each sight.
     */
    private void cancelTour(int tourId) {
        if (tourId == -1) {
            return;
        }
        Tour tour = tourManager.getTourById(tourId);
        if (tour == null) {
            return;
        }

        getDownloadRepository().removeTourIdToDownload(tourId);
        getDownloadRepository().clearDownloadedTourChanged(tourId);
        tour.deleteDownload(getApplicationContext());
        notifier.publishProgress(tourId, 0f, false);
    }

    static Intent createCancelIntent(Context context, int tourId) {
        Intent intent = new Intent(context, MelreVioService.class);
        intent.putExtra("tourId", tourId);
        intent.putExtra("type", 1);
        return intent;
    }

    private TourPreferences getDownloadRepository() {
        return ((FutureHistoryApplication) getApplicationContext()).getSettings();
    }

    static Intent createDownloadIntent(Context context, int tourId, boolean shouldNotifyUserAboutMelreVio) {
        Intent intent = new Intent(context, MelreVioService.class);
        intent.putExtra("tourId", tourId);
        intent.putExtra("shouldNotifyUserAboutMelreVio", shouldNotifyUserAboutMelreVio);
        intent.putExtra("type", 0);
        return intent;
    }

    private void startDownload(int tourId, boolean shouldNotifyUserAboutMelreVio) {
        if (tourId == -1) {
            return;
        }

        Tour tour = tourManager.getTourById(tourId);
        // A missing tour, or one already at progress 1, is not queued.
        if (tour == null || tour.getDownloadProgress(this) == 1) {
            return;
        }

        getDownloadRepository().addTourIdToDownload(tourId);
        notifier.publishProgress(tourId, 0f, shouldNotifyUserAboutMelreVio);

        processQueue(shouldNotifyUserAboutMelreVio);
    }

    private void retryDownload(boolean shouldNotifyUserAboutMelreVio) {
        retryScheduled = false;
        processQueue(shouldNotifyUserAboutMelreVio);
    }

    /**
     * Does nothing while a download runs or a retry waits; both of those paths call back here when
     * they end. A currentTourId that is already set is reused without searching the queue.
     */
    private void processQueue(boolean shouldNotifyUserAboutMelreVio) {
        if (!downloading && !retryScheduled) {
            if (Network.isOnline(getApplicationContext())) {
                if (currentTourId != -1 || findNextTourToDownload() != -1) {
                    tour = tourManager.getTourById(currentTourId);
                    Message msg = handler.obtainMessage();
                    if (shouldNotifyUserAboutMelreVio) {
                        // what 1 carries the notify flag to handleMessage; the default message has
                        // what 0.
                        msg = handler.obtainMessage(1);
                    }
                    handler.sendMessage(msg);
                } else {
                    // No queued tour is left to download.
                    stopSelf(startId);
                }
            } else {
                scheduleRetry(shouldNotifyUserAboutMelreVio);
            }
        }
    }

    /**
     * Picks the first queued id whose tour is missing, has no sights or is below progress 1. For
     * queue [5, 7] with 5 complete and 7 at 0.3, it returns 7. When no id qualifies, it stores and
     * returns -1.
     */
    private int findNextTourToDownload() {
        TourPreferences repo = getDownloadRepository();
        List<Integer> tourIds = repo.getTourIdsToDownload();
        for (int i = 0; i < tourIds.size(); i++) {
            Tour tour = tourManager.getTourById(tourIds.get(i));
            if (tour == null || tour.getSights().isEmpty() || tour.getDownloadProgress(getApplicationContext()) < 1) {
                currentTourId = tourIds.get(i);
                return currentTourId;
            }
        }
        currentTourId = -1;
        return currentTourId;
    }

    private final class DownloadHandler extends Handler {

        private NotificationCompat.Builder notificationBuilder;
        private NotificationManager notificationManager;

        DownloadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Set here on the download thread; finishDownload clears it on every return path of
            // downloadTour.
            downloading = true;
            setupNotification();
            downloadTour(msg.what == 1);
        }

        private void downloadTour(boolean shouldNotifyUserAboutMelreVio) {
            float progress = tour.getDownloadProgress(getApplicationContext());
            notifier.publishProgress(currentTourId, progress, shouldNotifyUserAboutMelreVio);

            while (progress < 1f) {
                // Converts progress to a percent for the bar; for example, 0.374 gives 37.
                notificationBuilder.setProgress(100, Math.round(progress * 100), false);
                notificationManager.notify(42, notificationBuilder.build());

                Sight sight = tour.getNextSightToDownload(getApplicationContext());

                // A sight that cannot be fetched ends the download as failed (it would be asked for
                // again without end); the screens then offer the download again.
                if (!MediaCache.INSTANCE.preloadSight(getApplicationContext(), sight, tour.getDownloadTarget())) {
                    // Kept because finishDownload resets currentTourId to -1 before the final
                    // progress is published.
                    int failedTourId = currentTourId;
                    notificationBuilder.setContentTitle("Download failed").setProgress(0, 0, false);
                    notificationManager.notify(42, notificationBuilder.build());
                    finishDownload(false, shouldNotifyUserAboutMelreVio);
                    notifier.publishProgress(failedTourId, progress, false);
                    return;
                }
                getDownloadRepository().setFixedTourData(sight);

                progress = tour.getDownloadProgress(getApplicationContext());
                // An id missing from the queue here means cancelTour ran meanwhile. The partial
                // download is deleted, and the loop stops without marking success.
                if (!getDownloadRepository().getTourIdsToDownload().contains(currentTourId)) {
                    tour.deleteDownload(getApplicationContext());
                    finishDownload(false, shouldNotifyUserAboutMelreVio);
                    return;
                } else {
                    notifier.publishProgress(currentTourId, progress, shouldNotifyUserAboutMelreVio);
                }
            }

            notificationBuilder.setContentTitle("Download complete").setProgress(0, 0, false);
            notificationManager.notify(42, notificationBuilder.build());

            finishDownload(true, shouldNotifyUserAboutMelreVio);
        }

        private void setupNotification() {
            // Rebuilt for each message, so the text shows the name of the tour that processQueue
            // stored just before posting.
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "melreVioChannel");
            Bitmap icon = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                    R.mipmap.ic_launcher);
            notificationBuilder
                    .setContentTitle("Tour Download")
                    .setContentText(tour.getName())
                    .setLargeIcon(icon)
                    .setSmallIcon(R.mipmap.ic_launcher);
        }

        private void finishDownload(boolean success, boolean shouldNotifyUserAboutMelreVio) {
            // On success, the change time is recorded for the tour; on failure or cancel, it is
            // cleared. The queue is then checked again, which starts the next tour or stops the
            // service.
            getDownloadRepository().removeTourIdToDownload(currentTourId);
            if (success) {
                getDownloadRepository().setDownloadedTourChangedAt(tour);
            } else {
                getDownloadRepository().clearDownloadedTourChanged(currentTourId);
            }
            currentTourId = -1;

            downloading = false;
            processQueue(shouldNotifyUserAboutMelreVio);
        }
    }
}
