/*
 * Draws the image through drawMatrix, which applyMatrix rebuilds after each change: it fits the
 * drawable centred into the view, then concatenates userMatrix, which holds the zoom and pan from
 * gestures. It then shifts both matrices so the image is centred on any axis where it is smaller
 * than the view, and leaves no gap at either edge otherwise. The zoom field tracks the total
 * gesture scale within 1..MAX_ZOOM, so pinch and double tap clamp against it. A new drawable or a
 * new view size resets zoom and pan.
 */
package com.quadatec.futurehistory.sight.detail.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView whose image fits the view and can be zoomed by pinching (up to 4x) or double tap and
 * moved by dragging. A single tap counts as a click.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MAX_ZOOM = 4f;

    /** Zoom and pan on top of the fitted image. */
    private final Matrix userMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF bounds = new RectF();
    private float zoom = 1f;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The pinch factor is relative to the last step; zoomBy clamps the running total.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the detector deliver the scrolls and taps that
                // follow it.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only once the double-tap wait has passed, so a double tap does not also
                // click.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // When zoomed in, the factor is 1/zoom, which returns to the fitted size (zoom 3
                // gives 1/3). At zoom 1 the factor is 2, which doubles the size around the tap.
                zoomBy(zoom > 1f ? 1f / zoom : 2f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The detector gives the old minus the new position, so the distances are negated
                // to move the image with the finger.
                userMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Scrolls and taps are not fed in while a pinch runs, so two fingers do not also pan the
        // image.
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // Claiming every event keeps the whole gesture coming to this view.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    private void resetZoom() {
        if (userMatrix == null) {
            // Called by the superclass constructor, before the fields exist.
            return;
        }
        zoom = 1f;
        userMatrix.reset();
        applyMatrix();
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // The real factor is what keeps zoom in range. For example, zoom 3 with a requested factor
        // 2 gives newZoom 4 and an applied factor of 4/3.
        float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        factor = newZoom / zoom;
        zoom = newZoom;
        userMatrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
    }

    /** Fits the image to the view, applies zoom and pan, and keeps the image covering the view. */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        int width = getWidth();
        int height = getHeight();
        if (drawable == null || width == 0 || height == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        RectF source = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.setRectToRect(source, new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
        drawMatrix.postConcat(userMatrix);

        drawMatrix.mapRect(bounds, source);
        // For example, a view width of 1000 and image bounds 100..700 give (1000 − 600) / 2 − 100
        // = 100, moving the image to 200..800. Bounds of 50..1500 give −50, closing the left gap.
        float dx = clampShift(bounds.left, bounds.right, width);
        float dy = clampShift(bounds.top, bounds.bottom, height);
        // The correction also goes into userMatrix, so the next gesture starts from the corrected
        // position.
        userMatrix.postTranslate(dx, dy);
        drawMatrix.postTranslate(dx, dy);
        setImageMatrix(drawMatrix);
    }

    /** The shift that centres a side smaller than the view, or closes a gap at either edge. */
    private static float clampShift(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
