/*
 * Draws a circular progress pie in three layers: a full background disc, then a filled wedge that
 * starts at the top and sweeps clockwise by progress times 360 degrees, then, when showCancelable
 * is set, a smaller disc with a centred "X". Progress is a fraction where 1 fills the circle. It
 * is set directly or animated by animateProgress, whose update listener redraws the view on each
 * frame.
 */
package com.quadatec.futurehistory.common.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.quadatec.futurehistory.taunusstein.R;

import app.styleable.StyleableAttrs;

public class SimplePieProgress extends View {

    /**
     * Fills the whole disc behind the wedge; its colour comes from the pieBackgroundColor
     * attribute or from setColors.
     */
    Paint backgroundPaint;
    Paint progressPaint;
    RectF bounds;
    private float progress;
    private ValueAnimator animator;
    /**
     * Colours the inner disc under the "X"; it starts white and setColors replaces it with the
     * font colour.
     */
    private Paint cancelPaint;
    private Paint textPaint;
    private boolean showCancelable;

    public SimplePieProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(attrs, 0);
    }

    private void initPaints(AttributeSet attrs, int defStyle) {
        // The background colour defaults to transparent. The TypedArray is recycled right after
        // that read.
        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableAttrs.SimplePieProgress, defStyle, 0);
        int backgroundColor = a.getColor(R.styleable.SimplePieProgress_pieBackgroundColor, getContext().getResources().getColor(R.color.transparent));
        a.recycle();

        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
        bounds = new RectF();

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.FILL);

        cancelPaint = new Paint();
        cancelPaint.setColor(Color.WHITE);
        cancelPaint.setStyle(Paint.Style.FILL);
        cancelPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));

        setFocusable(true);
        setClickable(true);

        // Layout previews show a 0.4 wedge (144 degrees), so the look can be judged in the editor.
        if (isInEditMode()) {
            setProgress(.4f);
        }
    }

    /**
     * The text and the wedge share progressColor, so the "X" is drawn in the wedge colour on a
     * disc of fontColor.
     */
    public void setColors(int fontColor, int backgroundColor, int progressColor) {
        backgroundPaint.setColor(backgroundColor);
        cancelPaint.setColor(fontColor);
        textPaint.setColor(progressColor);
        progressPaint.setColor(progressColor);
    }

    /**
     * A running animation is cancelled first and its update listeners dropped, so it stops writing
     * progress. The new one starts from whatever value progress reached: cancelled at 0.3 and
     * asked for 0.8, it animates from 0.3 to 0.8. A duration of zero or less jumps straight to
     * endProgress.
     */
    public void animateProgress(float endProgress, long duration) {
        if (animator != null) {
            animator.cancel();
            animator.removeAllUpdateListeners();
        }
        if (duration <= 0) {
            progress = endProgress;
        } else {
            animator = ValueAnimator.ofFloat(progress, endProgress);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    invalidate();
                }
            });
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    progress = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.setDuration(duration);
            animator.start();
        }
        // Repaints at once; for the immediate-jump branch this is the only redraw.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = 0;
        int top = 0;
        // Both sides of the bounds come from the width, so the pie is a width-by-width square
        // anchored at the top left; on a taller view the extra height below stays empty.
        int bottom = getWidth() + top;
        int right = getWidth() + left;

        bounds.set(left, top, right, bottom);
        // -90 and 270 both point at the top; the background sweeps the full circle from there.
        canvas.drawArc(bounds, -90, 360, true, backgroundPaint);

        if (progress > 0f) {
            canvas.drawArc(bounds, 270, progress * 360, true, progressPaint);
        }

        if (showCancelable) {
            // The radius is 0.4 of the width, for example 40 on a 100-pixel view, which leaves a
            // ring of the pie visible around the disc.
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() * 0.4f, cancelPaint);

            int xPos = getWidth() / 2;
            // The text size is half the width. ascent is negative, so subtracting the mean of
            // descent and ascent moves the baseline down to centre the glyph vertically. With
            // ascent -46 and descent 12 on a 100-pixel view, the baseline is at 50 + 17 = 67.
            textPaint.setTextSize(xPos);
            int yPos = (int) ((getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2));

            canvas.drawText("X", xPos, yPos, textPaint);
        }
    }

    /**
     * Only stores the value; it shows on the next redraw, such as after invalidate or an animation
     * frame.
     */
    public void setProgress(float progress) {
        this.progress = progress;
    }

    /**
     * Only stores the flag; the disc and "X" appear or vanish on the next redraw.
     */
    public void setShowCancelable(boolean showCancelable) {
        this.showCancelable = showCancelable;
    }
}
