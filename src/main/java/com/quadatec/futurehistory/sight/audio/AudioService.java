/*
 * Bound and started service that owns one MediaPlayer, streams a single audio URI with auth
 * headers and reports state changes to one PlaybackListener. load() prepares the player
 * asynchronously, and onPrepared starts playback only if the active flag is still set, then
 * applies any pending seek. Pause, stop, completion and errors clear that flag. Position and
 * duration read 0 until a player is prepared, and release() returns the service to its empty
 * state.
 */
package com.quadatec.futurehistory.sight.audio;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;

import app.config.AuthHelper;

public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener {

    /**
     * Whether playback is wanted; load() sets it at once, so it is true while the player is still
     * preparing.
     */
    private boolean active;
    private MediaPlayer player;
    /**
     * Seconds to jump to once preparation finishes; 0 means start from the beginning.
     */
    private int pendingSeekSeconds;
    /**
     * Getters and seeks on the player run only once this is true, since MediaPlayer rejects them
     * before preparation.
     */
    private boolean prepared;
    private PlaybackListener listener;

    /**
     * Returned from onBind; clients in the same process get this instance through getService().
     */
    IBinder binder = new AudioBinder();

    private void setActive(boolean active) {
        if (this.active == active) return;
        this.active = active;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
    }

    public void release() {
        setActive(false);
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public int getPosition() {
        if (player == null || !prepared) return 0;
        return player.getCurrentPosition();
    }

    public int getDuration() {
        if (player == null || !prepared)
            return 0;
        return player.getDuration();
    }

    public boolean isPaused() {
        return player != null && prepared && !player.isPlaying();
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        setActive(false);
        if (listener != null) {
            listener.onPlaybackError();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public void pause() {
        setActive(false);
        if (player != null) {
            player.pause();
            if (listener != null) {
                listener.onPaused();
            }
        }
    }

    public void play() {
        setActive(true);
        player.start();
        if (listener != null) {
            listener.onStarted();
        }
    }

    // position is given in seconds
    public void seekTo(int position) {
        if (player == null || !prepared) return;
        // Seconds to milliseconds, for example 95 becomes 95000.
        player.seekTo(position * 1000);
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public void load(Uri uri, int position) {
        // Stored now and applied in onPrepared, because a seek cannot happen before preparation.
        pendingSeekSeconds = position;
        if (isActive()) {
            stop();
        }

        prepared = false;
        // Set before prepareAsync, so onPrepared starts playback unless pause or stop clears it in
        // the meantime.
        setActive(true);

        if (player != null) {
            // Only one player at a time: the previous track's player is freed first.
            player.release();
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            player.setDataSource(this, uri, AuthHelper.getAuthHeaders());
        } catch (IOException e) {
            e.printStackTrace();
            // A player without a source cannot prepare; the failure is reported as a playback error.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        player.setOnCompletionListener(this);
        player.setOnBufferingUpdateListener(this);
        player.prepareAsync();

        if (listener != null) {
            listener.onLoading();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setActive(false);
        if (listener != null) {
            listener.onCompleted();
        }
        // Ends the started state; clients that are still bound keep the service alive until they
        // unbind.
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A pause during preparation leaves the player prepared but not started.
        if (isActive()) {
            player.start();
            if (pendingSeekSeconds > 0) {
                seekTo(pendingSeekSeconds);
                pendingSeekSeconds = 0;
            }
        }
        if (listener != null) {
            // Reported even when not started, so clients refresh the duration and controls either
            // way.
            listener.onStarted();
        }
    }

    public void stop() {
        setActive(false);
        if (player.isPlaying()) {
            player.stop();
        }
        if (listener != null) {
            listener.onPaused();
        }
    }

    public void togglePlayback() {
        // Ignored while loading, since start and pause are only valid on a prepared player.
        if (player == null || !prepared) return;
        if (player.isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not recreate this service after killing it.
        return START_NOT_STICKY;
    }

    public class AudioBinder extends Binder {
        public AudioService getService() {
            return AudioService.this;
        }
    }

    public interface PlaybackListener {

        void onCompleted();

        void onPlaybackError();

        void onLoading();

        void onPaused();

        void onStarted();
    }
}
