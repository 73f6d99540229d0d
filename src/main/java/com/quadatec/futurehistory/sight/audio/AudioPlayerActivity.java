/*
 * Abstract base for screens that play a sight's audio through a bound AudioService and show it in
 * a floating player view, with a pulsing button to reopen the player and a play button. play()
 * binds and starts the service, and once the connection arrives it loads the sight's audio URI;
 * the service reports back through the PlaybackListener callbacks, which redraw the controls. The
 * audioService reference and the bound flag are shared by the connection callbacks, the UI helpers
 * and the lifecycle methods. Views and controls are created in onPostCreate, before onResume binds
 * the service, so they exist when the connection callback and play() use them.
 */
package com.quadatec.futurehistory.sight.audio;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.quadatec.futurehistory.sight.SightNavigationActivity;
import com.quadatec.futurehistory.sight.detail.SightDetailActivity;
import com.quadatec.futurehistory.taunusstein.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.base.BaseToolbarActivity;
import app.model.Sight;
import player.AudioPlayerView;

public abstract class AudioPlayerActivity extends BaseToolbarActivity implements AudioService.PlaybackListener {

    /**
     * True only from a completed connection until unbindService or a disconnection, so
     * unbindAudioService never unbinds twice.
     */
    private boolean bound = false;
    /** Set by play() while the service is still connecting; onServiceConnected then plays. */
    private boolean playWhenConnected = false;
    private AudioPlayerView playerControls;
    private FloatingActionButton audioFab;
    private FloatingActionButton playAudioFab;
    private FrameLayout playerContainer;
    private AudioService audioService;

    private final Handler handler = new Handler();

    /**
     * Polls the service position every 30 ms while the player is shown and reposts itself until
     * stopProgress() removes it.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            handler.postDelayed(this, 30);
        }
    };

    /**
     * Posted on the player view by scheduleHide(), so it can be cancelled with removeCallbacks on
     * that same view.
     */
    private final Runnable hideControls = this::hideControlsNow;

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioService.AudioBinder binder = (AudioService.AudioBinder) service;
            audioService = binder.getService();
            // The listener is set before play() below, so the loading and started callbacks reach
            // this screen.
            audioService.setListener(AudioPlayerActivity.this);
            bound = true;
            // The service may already be playing, for example after a rotation, so the buttons are
            // redrawn from its state.
            refreshPlayButton();
            updatePlayFab();
            updateDetailState();
            if (isAudioActive()) {
                keepScreenOn();
            }
            // The flag is cleared before play() so the request is served once; with audioService
            // now set, play() takes its normal path.
            if (playWhenConnected) {
                playWhenConnected = false;
                play();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // With the reference gone, the next play() binds again.
            audioService = null;
            bound = false;
            clearKeepScreenOn();
        }
    };

    private boolean isServicePaused() {
        return audioService != null && audioService.isPaused();
    }

    private void onAudioFabClick(View v) {
        showPlayer();
    }

    private void onPlayFabClick(View v) {
        play();
    }

    private void pauseService() {
        if (audioService != null) audioService.pause();
    }

    /**
     * Removing the pending hide first means each interaction restarts the full 5000 ms countdown
     * instead of queuing several hides.
     */
    private void scheduleHide() {
        playerControls.removeCallbacks(hideControls);
        playerControls.postDelayed(hideControls, 5000);
    }

    /**
     * Called from refreshPlayButton whenever audio is active, so on the navigation screen every
     * such refresh pauses playback.
     */
    private void showPlayingUi() {
        // ------------ HACK: se sono in SightNavigationActivity,
        // in modo da non visualizzare il lettore basta mettere
        // in pausa la riproduzione e lasciare attivo l'audio service
        // -----------------------------------------------------
        if (this instanceof SightNavigationActivity) {
            pauseService();
        } else {
            if (audioFab == null) return;
            audioFab.show();
            Animation pulse = AnimationUtils.loadAnimation(this, R.anim.pulse);
            audioFab.startAnimation(pulse);
        }
    }

    private void startPlaying() {
        // The service returns 0 when it has no prepared player, so a fresh load starts at the
        // beginning.
        int position = getCurrentSeconds();
        String language = getTourCatalog().resolveLanguage(getMedia());
        audioService.load(getMedia().getAudioUri(language, this), position);
    }

    /**
     * Starting as well as binding keeps the service alive after this screen unbinds, until
     * stopService or the service's own stopSelf.
     */
    private void startAudioService() {
        Intent audioIntent = new Intent(this, AudioService.class);
        startService(audioIntent);
    }

    private void startProgress() {
        progressUpdater.run();
    }

    private void stopAudioService() {
        Intent stopIntent = new Intent(this, AudioService.class);
        stopService(stopIntent);
    }

    private void stopProgress() {
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * Guarded by bound because unbindService throws IllegalArgumentException for a connection that
     * is not registered.
     */
    private void unbindAudioService() {
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    /**
     * Runs after connecting and after the player hides, so the pulse button reappears only while
     * playback continues without the player on screen.
     */
    private void refreshPlayButton() {
        if (isAudioActive()) {
            showPlayingUi();
        } else {
            hidePlayButtonPulse();
        }
    }

    private void updateDetailState() {
        if (this instanceof SightDetailActivity) {
            SightDetailActivity detail = (SightDetailActivity) this;
            detail.setAudioButtonActivated(isAudioActive());
        }
    }

    private void refreshControls() {
        if (isAudioActive()) {
            playerControls.showPlaying();
        } else {
            playerControls.showPaused();
        }
    }

    private void updateProgress() {
        playerControls.setCurrentTime(audioService.getPosition());
    }

    /**
     * The play button appears only for sights with audio in the resolved language, and only while
     * nothing is playing.
     */
    private void updatePlayFab() {
        if (hasMedia() && !isAudioActive()) {
            showPlayFab();
        } else {
            hidePlayFab();
        }
    }

    private void setupControls() {
        playerControls = new AudioPlayerView(this, new AudioPlayerView.Listener() {
            @Override
            public void onPlayPauseClick() {
                audioService.togglePlayback();
                refreshControls();
                // Any use of the controls keeps them on screen for another 5 seconds.
                scheduleHide();
            }

            @Override
            public void onCloseClick() {
                AudioPlayerActivity.this.stop();
            }

            @Override
            public void onSeek(int position) {
                audioService.seekTo(position);
                scheduleHide();
            }
        });
    }

    private void clearKeepScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Milliseconds to whole seconds, truncating: 95400 ms gives 95.
     */
    private int getCurrentSeconds() {
        return audioService.getPosition() / 1000;
    }

    private void hidePlayButtonPulse() {
        if (audioFab == null) return;
        audioFab.hide();
        audioFab.clearAnimation();
    }

    public abstract Sight getMedia();

    /**
     * The service reports 0 until the track is prepared, so onStarted calls this again.
     */
    private void updateDuration() {
        playerControls.setDurationTime(audioService.getDuration());
    }

    /**
     * The player container is required and its absence fails at once; both buttons are optional,
     * which is why every use of them checks for null.
     */
    private void bindViews() {
        playerContainer = findViewById(R.id.audio_player_container);
        if (playerContainer == null) {
            throw new RuntimeException("This Activity's layout must contain an audio player container.");
        }
        audioFab = findViewById(R.id.audio_fab);
        if (audioFab != null) {
            audioFab.setOnClickListener(this::onAudioFabClick);
        }
        playAudioFab = findViewById(R.id.play_audio_fab);
        if (playAudioFab != null) {
            playAudioFab.setOnClickListener(this::onPlayFabClick);
        }
    }

    public boolean isAudioActive() {
        return audioService != null && audioService.isActive();
    }

    /**
     * While the player is visible, the pulse and play buttons are hidden; hideControlsNow brings
     * them back.
     */
    public void showPlayer() {
        updateDuration();
        refreshControls();
        scheduleHide();
        playerControls.showIn(playerContainer);
        startProgress();
        hidePlayButtonPulse();
        hidePlayFab();
    }

    protected void showPlayFab() {
        if (playAudioFab == null) return;
        playAudioFab.show();
    }

    /**
     * Three cases: not connected, so bind, start and play on connection; connected and idle, so
     * load from the current position; connected but paused or active, so only show the player and
     * leave resuming to its play/pause button.
     */
    public void play() {
        if (audioService == null) {
            // Binding connects asynchronously; audioService stays null until onServiceConnected
            // runs, which then plays.
            playWhenConnected = true;
            bindAudioService();
            startAudioService();
            return;
        }
        showPlayer();
        if (!isAudioActive() && !isServicePaused()) {
            startPlaying();
            keepScreenOn();
        }
    }

    public void stop() {
        if (audioService != null) {
            audioService.release();
        }
        // Cleared so a connection still in flight does not start playback after the player was
        // closed.
        playWhenConnected = false;
        stopAudioService();
        unbindAudioService();
        // The unbound service is about to be destroyed; the next play() binds a new one.
        audioService = null;
        // Stops the progress ticks before anything else can read the cleared service, then redraws
        // the buttons for the idle state.
        hideControlsNow();
        clearKeepScreenOn();
    }

    @Override
    public void onPlaybackError() {
        refreshControls();
    }

    @Override
    public void onStarted() {
        updateDuration();
        refreshControls();
    }

    /**
     * Screens whose sight has no audio in the resolved language never bind, so the service is
     * never created for them.
     */
    public void bindAudioService() {
        if (!bound && hasMedia()) {
            Intent intent = new Intent(this, AudioService.class);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the detail screen ends playback on a real destroy. A rotation keeps it going, and
        // other subclasses leave the service running. Every screen stops its progress ticks and,
        // unless it is rotating, drops its binding.
        if (this instanceof SightDetailActivity && !isChangingConfigurations()) {
            stop();
        }
        stopProgress();
        if (!isChangingConfigurations()) {
            unbindAudioService();
        }
    }

    /**
     * Runs after the subclass's onCreate has set its layout, so the views can be looked up here.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        bindViews();
        setupControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindAudioService();
    }

    /**
     * Leaving the screen pauses playback, but a rotation keeps it running for the recreated
     * activity.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!isChangingConfigurations()) {
            pauseService();
        }
    }

    @Override
    public void onPaused() {
        refreshControls();
    }

    @Override
    public void onLoading() {
        refreshControls();
    }

    /**
     * A finished track tears down the service and the player, just as the close button does.
     */
    @Override
    public void onCompleted() {
        stop();
    }

    protected boolean hasMedia() {
        Sight sight = getMedia();
        String language = getTourCatalog().resolveLanguage(sight);
        return sight.hasAudio(language);
    }

    public void hideControlsNow() {
        stopProgress();
        if (playerControls != null) {
            playerControls.removeCallbacks(hideControls);
            playerControls.hideFrom(playerContainer);
        }
        refreshPlayButton();
        updatePlayFab();
    }

    protected void hidePlayFab() {
        if (playAudioFab == null) return;
        playAudioFab.hide();
    }
}
