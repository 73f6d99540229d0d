/*
 * Compound view that shows a number of seconds as a two-digit minutes field and a two-digit
 * seconds field, inflated from its own layout.
 */
package com.quadatec.futurehistory.sight.audio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadatec.futurehistory.taunusstein.R;

public class TimeDisplay extends LinearLayout {

    private TextView minutesView;
    private TextView secondsView;

    public TimeDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs, 0);
    }

    protected void initView(AttributeSet attrs, int defStyle) {
        View.inflate(getContext(), R.layout.view_time_display, this);
        minutesView = findViewById(R.id.time_display_minutes);
        secondsView = findViewById(R.id.time_display_seconds);
    }

    /**
     * Splits the total into minutes and a remainder and zero-pads each below 10: 125 shows 02 and
     * 05, and 754 shows 12 and 34; 100 minutes or more print in full.
     */
    public void setTime(int seconds) {
        int minutes = (int) Math.floor(seconds / 60);
        seconds = seconds % 60;
        if (minutes < 10) {
            minutesView.setText("0" + minutes);
        } else {
            minutesView.setText(String.valueOf(minutes));
        }
        if (seconds < 10) {
            secondsView.setText("0" + seconds);
        } else {
            secondsView.setText(String.valueOf(seconds));
        }
    }
}
