/*
 * A collapsible action menu opened and closed by an eye button, switching between two
 * ConstraintSets with an animated transition. The collapsed set is a snapshot of the inflated
 * layout and the expanded set comes from a separate layout resource, both filled in bind, which
 * must run before the menu is used. Each action button collapses the menu and then calls the
 * matching method on the hosting context, which must implement ActionListener. The show and hide
 * methods for single buttons edit both sets, while show and hide for the whole menu slide it
 * vertically.
 */
package com.quadatec.futurehistory.sight.detail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.transition.TransitionManager;

import com.quadatec.futurehistory.taunusstein.R;

public class EyeMenuView extends ConstraintLayout {

    private ImageButton eyeButton;
    private ActionListener listener;
    /**
     * Records which set was applied last, so the eye button knows whether to open or close.
     */
    private boolean expanded = false;
    /**
     * Filled in bind; before that both sets are empty.
     */
    private final ConstraintSet collapsedConstraints = new ConstraintSet();
    private final ConstraintSet expandedConstraints = new ConstraintSet();

    private void onEyeButtonClick(View v) {
        toggleMenu();
    }

    private void onArButtonClick(View v) {
        notifyArSelected();
    }

    private void onVideoButtonClick(View v) {
        notifyVideoSelected();
    }

    private void onZoomButtonClick(View v) {
        notifyZoomSelected();
    }

    private void onImage360ButtonClick(View v) {
        notifyImage360Selected();
    }

//region Actions

    private void expand() {
        expanded = true;

        // Starting the delayed transition before applying the set makes the constraint change
        // animate instead of jumping.
        TransitionManager.beginDelayedTransition(this);
        expandedConstraints.applyTo(this);

        eyeButton.setSelected(true);
    }

    /**
     * Collapsing comes first so the menu is closed whenever the host reacts to the choice.
     */
    private void notifyArSelected() {
        collapse();

        listener.onArSelected();
    }

    private void notifyImage360Selected() {
        collapse();

        listener.onImage360Selected();
    }

    private void notifyVideoSelected() {
        collapse();

        listener.onVideoSelected();
    }

    private void notifyZoomSelected() {
        collapse();

        listener.onZoomSelected();
    }

    private void toggleMenu() {
        if (expanded) {
            collapse();
        } else {
            expand();
        }
    }

    /**
     * The listener is the context itself, so a host that does not implement ActionListener makes
     * bind throw.
     */
    private void setListener(Context context) {
        if (!(context instanceof ActionListener)) {
            throw new RuntimeException(context.toString() + " must implement ActionListener");
        }

        listener = (ActionListener) context;
    }

//endregion

    public interface ActionListener {
        void onVideoSelected();

        void onImage360Selected();

        void onArSelected();

        void onZoomSelected();
    }

    public EyeMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void collapse() {
        TransitionManager.beginDelayedTransition(this);
        collapsedConstraints.applyTo(this);
        eyeButton.setSelected(false);
        expanded = false;
    }

    public void hide() {
        // Slides the menu down by twice the eye button's height; visibility stays unchanged, so
        // show only needs to reset the translation.
        animate().translationY(eyeButton.getHeight() * 2);
    }

    public void hideArButtons() {
        // These edits change only the stored sets and take effect the next time collapse or expand
        // applies a set.
        collapsedConstraints.setVisibility(R.id.eye_ar_button, View.GONE);
        collapsedConstraints.setVisibility(R.id.eye_ar_button_text, View.GONE);
        expandedConstraints.setVisibility(R.id.eye_ar_button, View.GONE);
        expandedConstraints.setVisibility(R.id.eye_ar_button_text, View.GONE);
    }

    public void hideImage360Buttons() {
        collapsedConstraints.setVisibility(R.id.eye_image_360_button, View.GONE);
        collapsedConstraints.setVisibility(R.id.eye_image_360_button_text, View.GONE);
        expandedConstraints.setVisibility(R.id.eye_image_360_button, View.GONE);
        expandedConstraints.setVisibility(R.id.eye_image_360_button_text, View.GONE);
    }
    public void hideVideoButtons() {
        collapsedConstraints.setVisibility(R.id.eye_video_button, View.GONE);
        collapsedConstraints.setVisibility(R.id.eye_video_button_text, View.GONE);
        expandedConstraints.setVisibility(R.id.eye_video_button, View.GONE);
        expandedConstraints.setVisibility(R.id.eye_video_button_text, View.GONE);
    }

    public void bind(Context context) {
        setListener(context);
        setVisibility(View.VISIBLE);

        // bind must run before collapse, expand, hide or the eye button getter, since the button
        // and both sets are filled here.
        collapsedConstraints.clone(this);
        expandedConstraints.clone(getContext(), R.layout.sight_detail_eye_menu_expanded);

        eyeButton = findViewById(R.id.eye_button);
        ImageButton eyeArButton = findViewById(R.id.eye_ar_button);
        ImageButton eyeVideoButton = findViewById(R.id.eye_video_button);
        ImageButton eyeZoomButton = findViewById(R.id.eye_zoom_button);
        ImageButton eyeImage360Button = findViewById(R.id.eye_image_360_button);

        eyeButton.setOnClickListener(this::onEyeButtonClick);
        eyeArButton.setOnClickListener(this::onArButtonClick);
        eyeVideoButton.setOnClickListener(this::onVideoButtonClick);
        eyeZoomButton.setOnClickListener(this::onZoomButtonClick);
        eyeImage360Button.setOnClickListener(this::onImage360ButtonClick);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void show() {
        setVisibility(View.VISIBLE);

        animate().translationY(0);
    }

    public void showArButtons() {
        collapsedConstraints.setVisibility(R.id.eye_ar_button, View.VISIBLE);
        collapsedConstraints.setVisibility(R.id.eye_ar_button_text, View.VISIBLE);
        expandedConstraints.setVisibility(R.id.eye_ar_button, View.VISIBLE);
        expandedConstraints.setVisibility(R.id.eye_ar_button_text, View.VISIBLE);
    }

    public void showImage360Buttons() {
        collapsedConstraints.setVisibility(R.id.eye_image_360_button, View.VISIBLE);
        collapsedConstraints.setVisibility(R.id.eye_image_360_button_text, View.VISIBLE);
        expandedConstraints.setVisibility(R.id.eye_image_360_button, View.VISIBLE);
        expandedConstraints.setVisibility(R.id.eye_image_360_button_text, View.VISIBLE);
    }

    public void showVideoButtons() {
        collapsedConstraints.setVisibility(R.id.eye_video_button, View.VISIBLE);
        collapsedConstraints.setVisibility(R.id.eye_video_button_text, View.VISIBLE);
        expandedConstraints.setVisibility(R.id.eye_video_button, View.VISIBLE);
        expandedConstraints.setVisibility(R.id.eye_video_button_text, View.VISIBLE);
    }

    /**
     * Returns null until bind has run.
     */
    public ImageButton getEyeMenuButton() { return eyeButton; }
}
