/*
 * Draws a round indicator: a filled background circle, a full track ring, a progress arc running
 * clockwise from the top, and an optional icon glyph in the middle. Colours come from XML
 * attributes with resource fallbacks; setProgress and the public showText field change what the
 * next onDraw paints.
 */
package com.quadatec.futurehistory.sight.ar.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.quadatec.futurehistory.taunusstein.R;

import font.IconFont;
import app.styleable.StyleableAttrs;

public class CircleIndicatorView extends View {
    private int backgroundColor;
    private int progressColor;
    private int trackColor;
    private Paint backgroundPaint;
    Paint trackPaint;
    RectF trackBounds;
    Paint progressPaint;
    private RectF progressBounds;

    /**
     * Fraction of the ring to fill, where 1 is a full circle; values are not clamped.
     */
    private float progress = 1;
    private TextPaint textPaint;

    private String iconText;
    private Rect textBounds = new Rect();
    /**
     * Read on each draw and set directly by the owner, so a change shows at the next redraw.
     */
    public boolean showText = false;

    public CircleIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    /**
     * Called once from the constructor; all paints and bounds objects are built here, so onDraw
     * reuses them.
     */
    private void readAttributes(AttributeSet attrs, int defStyle) {
        TypedArray attributes = getContext().obtainStyledAttributes(attrs,
                StyleableAttrs.circleIndicatorView, defStyle, 0);

        // Each colour falls back to a colour resource.
        backgroundColor = attributes.getColor(R.styleable.CircleIndicatorView_indicatorBackgroundColor, ContextCompat.getColor(getContext(), R.color.white_80));
        trackColor = attributes.getColor(R.styleable.CircleIndicatorView_indicatorTrackColor, ContextCompat.getColor(getContext(), R.color.primary));
        progressColor = attributes.getColor(R.styleable.CircleIndicatorView_indicatorProgressColor, ContextCompat.getColor(getContext(), R.color.colorAccent));

        attributes.recycle();

        // Fill paint for the background circle
        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setStrokeWidth(getResources().getDimension(R.dimen.indicator_back_stroke));

        // Set up the background paint stroke
        trackPaint = new Paint();
        trackPaint.setColor(trackColor);
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(getResources().getDimension(R.dimen.indicator_back_stroke));
        trackBounds = new RectF();

        // Set up the paint for the progress arc
        progressPaint = new Paint();
        progressPaint.setColor(progressColor);
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeWidth(getResources().getDimension(R.dimen.indicator_progress_stroke));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressBounds = new RectF();

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The string resource is drawn as a glyph in the icon font, in the progress colour.
        textPaint.setTypeface(IconFont.getTypeface(getContext(), 0));
        textPaint.setColor(progressColor);
        iconText = getResources().getText(R.string.material_icon_add)
                .toString();
        // In a layout editor preview the arc shows partly filled.
        if (isInEditMode()) {
            setProgress(0.6f);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Set up background bounds
        int backPadding = getResources().getDimensionPixelSize(R.dimen.indicator_back_stroke) / 2;
        int backSize = getWidth() - 2 * backPadding;
        trackBounds.set(backPadding, backPadding, backPadding + backSize, backPadding + backSize);

        int padding = getResources().getDimensionPixelSize(R.dimen.indicator_progress_stroke) / 2;
        int progressSize = getWidth() - 2 * padding;
        progressBounds.set(padding, padding, padding + progressSize, padding + progressSize);

        // Draw the background circle and the full track ring
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2, backgroundPaint);
        // Angle -90 is the top of the circle; the progress arc sweeps clockwise by progress x 360,
        // so 0.75 ends at the left.
        canvas.drawArc(trackBounds, -90, 360, false, trackPaint);

        // Draw the progress arc
        canvas.drawArc(progressBounds, -90, progress * 360, false, progressPaint);

        if (showText) {
            // Text size is two thirds of the width, computed with integer division.
            textPaint.setTextSize(getWidth() * 2 / 3);
            canvas.getClipBounds(textBounds);
            int cHeight = textBounds.height();
            int cWidth = textBounds.width();
            // Left alignment makes x the start of the text, so centring is done by hand from the
            // measured glyph box, which can start right of zero.
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.getTextBounds(iconText, 0, iconText.length(), textBounds);
            // x and y put the glyph box's centre on the centre of the clip bounds, subtracting the
            // box's left and bottom offsets from the text origin.
            float x = cWidth / 2f - textBounds.width() / 2f - textBounds.left;
            float y = cHeight / 2f + textBounds.height() / 2f - textBounds.bottom;
            canvas.drawText(iconText, x, y, textPaint);
        }
    }

    public void setProgress(float progress) {
        this.progress = progress;
        // Schedules a redraw with the new arc.
        invalidate();
    }
}
