/*
 * Builds the audio controls in code as one horizontal row and passes every user action to a
 * Listener; the owner reports playback state back through showPlaying, showPaused and the two time
 * setters. The seek bar works in whole seconds: setDurationTime sets its maximum, setCurrentTime
 * sets its progress, and onSeek reports its progress. A seeking flag is set while the thumb is
 * held, which keeps position updates from moving the thumb under the user's finger. showIn and
 * hideFrom move the row between containers.
 */
package player;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.quadatec.futurehistory.sight.audio.ui.TimeDisplay;
import com.quadatec.futurehistory.taunusstein.R;

/**
 * Audio player controls: play/pause, elapsed time, a seek bar, total time and close. Times are
 * given in milliseconds; a seek is reported in whole seconds.
 */
public class AudioPlayerView extends LinearLayout {

    public interface Listener {
        void onPlayPauseClick();

        void onCloseClick();

        void onSeek(int seconds);
    }

    private final ImageButton playPauseButton;
    private final TimeDisplay currentTime;
    private final TimeDisplay durationTime;
    private final SeekBar seekBar;
    private boolean seeking;

    public AudioPlayerView(Context context, Listener listener) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.WHITE);

        playPauseButton = new ImageButton(context);
        playPauseButton.setOnClickListener(v -> listener.onPlayPauseClick());
        showPaused();

        currentTime = new TimeDisplay(context, null);
        durationTime = new TimeDisplay(context, null);

        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags update the elapsed time here; when setCurrentTime calls
                // setProgress, it has already set the time itself.
                if (fromUser) {
                    currentTime.setTime(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // The flag is cleared before reporting, so the position updates that follow the
                // seek move the bar again; the reported value is the second at which the thumb
                // stopped.
                seeking = false;
                listener.onSeek(bar.getProgress());
            }
        });

        ImageButton closeButton = new ImageButton(context);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setContentDescription(context.getString(R.string.audio_player_close));
        closeButton.setOnClickListener(v -> listener.onCloseClick());

        addView(playPauseButton);
        addView(currentTime);
        // Zero width with weight 1 lets the seek bar take whatever width the buttons and time
        // displays leave.
        addView(seekBar, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        addView(durationTime);
        addView(closeButton);
    }

    public void showPlaying() {
        playPauseButton.setImageResource(android.R.drawable.ic_media_pause);
        playPauseButton.setContentDescription(getContext().getString(R.string.audio_player_pause));
    }

    public void showPaused() {
        playPauseButton.setImageResource(android.R.drawable.ic_media_play);
        playPauseButton.setContentDescription(getContext().getString(R.string.audio_player_play));
    }

    /** The playback position in milliseconds; ignored while the user drags the seek bar. */
    public void setCurrentTime(int milliseconds) {
        if (seeking) {
            return;
        }
        // Integer division drops the fraction, so 65,999 ms shows 65 s and the thumb moves only
        // once per whole second.
        int seconds = milliseconds / 1000;
        currentTime.setTime(seconds);
        seekBar.setProgress(seconds);
    }

    /** The track length in milliseconds. */
    public void setDurationTime(int milliseconds) {
        // The maximum must be in the same unit as setCurrentTime uses; for example, 185,400 ms
        // gives a bar of 185 steps.
        int seconds = milliseconds / 1000;
        durationTime.setTime(seconds);
        seekBar.setMax(seconds);
    }

    /** Puts the controls into the container, taking them out of any earlier one. */
    public void showIn(FrameLayout container) {
        if (getParent() == container) {
            return;
        }
        // A view can have only one parent, and adding it to the container while it is still in
        // another one throws, so it is detached first.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        container.addView(this, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void hideFrom(FrameLayout container) {
        container.removeView(this);
    }
}
