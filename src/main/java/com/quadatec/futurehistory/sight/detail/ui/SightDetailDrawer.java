/*
 * A scrollable drawer whose layout is inflated and wired in the constructor, so its buttons exist
 * right after construction. Every button reports its own view id through one Listener method, and
 * the listener tells the items apart by that id. Build flavor flags decide whether the AR button
 * and a separate extension button are shown. setListener must be called before any click.
 */
package com.quadatec.futurehistory.sight.detail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.quadatec.futurehistory.common.ui.ToolbarIconButton;
import com.quadatec.futurehistory.taunusstein.R;

import app.config.BuildFlavor;

public class SightDetailDrawer extends ScrollView {

    public LinearLayout content;
    private Listener listener;

    /**
     * Holds the extension button, not the AR button found by the same name inside setupViews; the
     * hide and show helpers act on this field.
     */
    private ToolbarIconButton arButton;

    public SightDetailDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    public interface Listener {
        void onMenuItemSelected(int id);
    }

    private void hideArButton() {
        arButton.setVisibility(View.GONE);
        arButton.setEnabled(false);
    }

    private void setupViews() {
        // Inflates into this scroll view, which becomes the parent of the drawer layout.
        View.inflate(getContext(), R.layout.sight_detail_drawer, this);

        content = findViewById(R.id.sight_detail_drawer_content);

        ToolbarIconButton infoButton = findViewById(R.id.sight_detail_menu_info);
        infoButton.setOnClickListener(this::onInfoClick);

        ToolbarIconButton directionsButton = findViewById(R.id.sight_detail_menu_directions);
        directionsButton.setOnClickListener(this::onDirectionsClick);

        ToolbarIconButton shareButton = findViewById(R.id.sight_detail_menu_share);
        shareButton.setOnClickListener(this::onShareClick);

        ToolbarIconButton arButton = findViewById(R.id.sight_detail_menu_augmented_reality);
        arButton.setOnClickListener(this::onArClick);

        // The AR button keeps its click listener in both flavors; only its visibility changes.
        if (BuildFlavor.isArEnabled()) {
            arButton.setVisibility(VISIBLE);
        } else {
            arButton.setVisibility(GONE);
        }

        this.arButton = findViewById(R.id.sight_detail_tmp_ar_extension);

        // The extension button is wired only when its flag is set; otherwise it is removed from
        // layout and disabled.
        if (BuildFlavor.isTmpArEnabled()) {
            showTmpArButton();
        } else {
            hideArButton();
        }
    }

    private void onInfoClick(View view) {
        // Passing the view id lets one listener method serve every item.
        listener.onMenuItemSelected(view.getId());
    }

    private void onDirectionsClick(View view) {
        listener.onMenuItemSelected(view.getId());
    }

    private void onShareClick(View view) {
        listener.onMenuItemSelected(view.getId());
    }

    private void onArClick(View view) {
        listener.onMenuItemSelected(view.getId());
    }

    private void onTmpArClick(View view) {
        listener.onMenuItemSelected(view.getId());
    }

    private void showTmpArButton() {
        arButton.setVisibility(View.VISIBLE);
        arButton.setEnabled(true);
        arButton.setOnClickListener(this::onTmpArClick);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
