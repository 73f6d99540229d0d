/*
 * A bottom bar of clickable rows that forwards each click to a BottomMenuListener. bind stores the
 * listener and, depending on the build flavor, binds either the video and zoom rows or the map
 * row, hiding those the flavor does not use. Fields for unbound rows stay null, which the
 * visibility setters check. show and hide slide the bar by translation.
 */
package com.quadatec.futurehistory.sight.detail.ui;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.quadatec.futurehistory.taunusstein.R;

import app.config.BuildFlavor;

public class SightDetailBottomMenuView extends LinearLayout {

    private LinearLayout audioButton;
    private LinearLayout textButton;
    private LinearLayout moreButton;

    private LinearLayout mapButton;

    private LinearLayout videoButton;
    private LinearLayout zoomInButton;

    /**
     * Set by bind; any click before bind finds it null.
     */
    public BottomMenuListener listener;

    public interface BottomMenuListener {
        void onAudioClicked();
        void onTextClicked();
        void onMoreClicked();

        void onMapClicked();

        void onVideoClicked();
        void onZoomInClicked();
    }

    public SightDetailBottomMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void bindCommonButtons() {
        audioButton = findViewById(R.id.audio_button);

        audioButton.setOnClickListener(this::onAudioClick);

        textButton = findViewById(R.id.text_button);

        textButton.setOnClickListener(this::onTextClick);

        moreButton = findViewById(R.id.more_button);

        moreButton.setOnClickListener(this::onMoreClick);
    }

    private void setupWithVideo() {
        bindCommonButtons();
        // The video layout hides the map row, and the map layout hides video and zoom, so only the
        // bound rows are shown.
        findViewById(R.id.map_button).setVisibility(GONE);

        videoButton = findViewById(R.id.video_button);

        videoButton.setOnClickListener(this::onVideoClick);

        zoomInButton = findViewById(R.id.zoom_in_button);

        zoomInButton.setOnClickListener(this::onZoomInClick);
    }

    private void setupWithMap() {
        bindCommonButtons();
        findViewById(R.id.video_button).setVisibility(GONE);
        findViewById(R.id.zoom_in_button).setVisibility(GONE);

        mapButton = findViewById(R.id.map_button);

        mapButton.setOnClickListener(this::onMapClick);
    }

    private void onAudioClick(View view) {
        listener.onAudioClicked();
    }

    private void onTextClick(View view) {
        listener.onTextClicked();
    }

    private void onMoreClick(View view) {
        listener.onMoreClicked();
    }

    private void onVideoClick(View view) {
        listener.onVideoClicked();
    }

    private void onZoomInClick(View view) {
        listener.onZoomInClicked();
    }

    private void onMapClick(View view) {
        listener.onMapClicked();
    }

    public void hide() {
        // Slides the bar down by its own height, leaving its visibility unchanged.
        animate().translationY(getHeight());
    }

    /**
     * The AR flavor binds video and zoom. Otherwise only map is bound. The buttons a flavor does
     * not bind are hidden.
     */
    public void bind(BottomMenuListener listener) {
        this.listener = listener;

        if (BuildFlavor.isArEnabled()) {
            setupWithVideo();
        } else {
            setupWithMap();
        }
    }

    public void show() {
        setVisibility(View.VISIBLE);

        // The empty listener replaces any listener set earlier on this view's animator.
        animate().translationY(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    public void setAudioButtonVisible(boolean visible) {
        // Null before bind, so calls made earlier are ignored.
        if (audioButton == null) {
            return;
        }

        if (visible) {
            audioButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the row's space, so the other rows do not shift.
            audioButton.setVisibility(View.INVISIBLE);
        }
    }

    public void setAudioButtonActivated(boolean activated) {
        // No null check here, so this needs bind to have run first.
        audioButton.setActivated(activated);
    }

    public void setVideoButtonVisible(boolean visible) {
        if (videoButton == null) {
            return;
        }

        if (visible) {
            videoButton.setVisibility(View.VISIBLE);
        } else {
            videoButton.setVisibility(View.INVISIBLE);
        }
    }
}
