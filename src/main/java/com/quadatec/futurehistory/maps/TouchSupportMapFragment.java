/*
 * Wraps the map's own view in a FrameLayout so that an optional listener sees every touch event
 * dispatched to the map. onCreateView returns the wrapper to the fragment system and keeps the
 * inner map view. getView hands back that inner view, not the wrapper.
 */
package com.quadatec.futurehistory.maps;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

public class TouchSupportMapFragment extends SupportMapFragment {

    private TouchListener touchListener;

    public View mapView;

    public TouchFrameLayout touchFrameLayout;

    public void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * Returns the unwrapped map view, which is null until onCreateView has run.
     */
    @Override
    public View getView() {
        return mapView;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState) {
        mapView = super.onCreateView(inflater, parent, savedInstanceState);

        touchFrameLayout = new TouchFrameLayout(getActivity());
        touchFrameLayout.addView(mapView);
        return touchFrameLayout;
    }

    // Reports every touch to the listener before the map handles it.
    public class TouchFrameLayout extends FrameLayout {

        public TouchFrameLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (touchListener != null) {
                touchListener.onTouch(event);
            }
            // The event always continues to the map, because the listener's return is ignored and
            // it cannot consume the touch.
            return super.dispatchTouchEvent(event);
        }
    }

    public interface TouchListener {
        void onTouch(MotionEvent event);
    }
}
