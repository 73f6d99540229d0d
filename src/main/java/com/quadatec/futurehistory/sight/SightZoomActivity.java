/*
 * Shows a sight's base image in a touch-enabled image view, loaded with Glide. Tapping the image
 * toggles the toolbar. The sight comes from the intent and is returned by getMedia.
 */
package com.quadatec.futurehistory.sight;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.model.Sight;

import com.bumptech.glide.Glide;
import com.quadatec.futurehistory.sight.audio.AudioPlayerActivity;
import com.quadatec.futurehistory.sight.detail.ui.TouchImageView;
import com.quadatec.futurehistory.taunusstein.R;

public class SightZoomActivity extends AudioPlayerActivity {
    private static final String EXTRA_SIGHT = "sight";

    private Sight sight;
    /**
     * True while the toolbar is hidden; each tap flips it.
     */
    private boolean zoomed = false;

    public static Intent createIntent(Context context, Sight sight) {
        Intent intent = new Intent(context, SightZoomActivity.class);
        intent.putExtra(EXTRA_SIGHT, sight);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sight_zoom);
        sight = (Sight) getIntent().getSerializableExtra(EXTRA_SIGHT);
        bindViews();
    }

    private void onImageClick(View view) {
        toggleZoom();
    }

    @Override
    public Sight getMedia() {
        return sight;
    }

    private void bindViews() {
        super.setToolbarTitle(sight.getDisplayTitle(this, getTourCatalog()));
        TouchImageView touchImageView = findViewById(R.id.touch_image_view);
        touchImageView.setOnClickListener(this::onImageClick);
        Glide.with(this).load(sight.loadBaseImage(this)).into(touchImageView);
    }

    private void toggleZoom() {
        if (zoomed) {
            zoomed = false;
            super.showToolbar();
        } else {
            zoomed = true;
            super.hideToolbar();
        }
    }
}
