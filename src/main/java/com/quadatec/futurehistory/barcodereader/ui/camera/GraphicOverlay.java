package com.quadatec.futurehistory.barcodereader.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * A view which renders a series of custom graphics to be overlayed on top of an associated preview
 * (i.e., the camera preview).  The creator can add graphics objects and remove them, triggering the
 * appropriate drawing and invalidation within the view.
 * <p>
 * Supports scaling and mirroring of the graphics relative to the camera's preview properties.  The
 * graphics are expressed in terms of a preview size, but need to be scaled up to the full view
 * size, and also mirrored horizontally for the front camera.
 * <p>
 * Associated {@link Graphic} items should use the following methods to convert to view coordinates
 * for the graphics that are drawn:
 * <ul>
 * <li>{@link Graphic#scaleX(float)} and {@link Graphic#scaleY(float)} adjust the size of the
 *   supplied value from the preview scale to the view scale.
 * </li>
 * <li>{@link Graphic#translateX(float)} and
 *   {@link Graphic#translateY(float)} adjust the coordinate from the preview's coordinate system
 *   to the view coordinate system.
 * </li>
 * </ul>
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    /**
     * Guards the graphics set and the camera info, which callers may change off the UI thread
     * while onDraw reads them.
     */
    private final Object lock = new Object();
    private int sourceWidth;
    private int sourceHeight;
    // The front camera's value mirrors the x coordinates of the graphics.
    private int facing = 0;
    private Set<T> graphics = new HashSet<>();
    private float widthScaleFactor = 1.0f;
    private float heightScaleFactor = 1.0f;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Draws the overlay with its associated graphic objects.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (lock) {
            // A zero source size would make the division give Infinity, so the last factors are
            // kept instead (1.0 until the first real size). For example, a 1080-wide canvas over a
            // 640-wide source gives 1.6875.
            if ((sourceWidth != 0) && (sourceHeight != 0)) {
                widthScaleFactor = canvas.getWidth() / (float) sourceWidth;
                heightScaleFactor = canvas.getHeight() / (float) sourceHeight;
            }

            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }

    /**
     * Removes all graphics from the overlay.
     */
    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        // postInvalidate is called outside the lock and can be called from any thread.
        postInvalidate();
    }

    public void addGraphic(T graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void removeGraphic(T graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    public List<T> getGraphics() {
        synchronized (lock) {
            // Returns a copy, so callers can iterate it without holding the lock while graphics
            // are added or removed.
            return new Vector<>(graphics);
        }
    }

    /**
     * Both factors change only in onDraw, so after setCameraInfo they keep their old values until
     * the next draw.
     */
    public float getWidthScaleFactor() {
        return widthScaleFactor;
    }

    public float getHeightScaleFactor() {
        return heightScaleFactor;
    }

    /**
     * Sets the preview size and facing used to scale and mirror the graphics.
     */
    public void setCameraInfo(int width, int height, int facing) {
        synchronized (lock) {
            this.sourceWidth = width;
            this.sourceHeight = height;
            this.facing = facing;
        }
        postInvalidate();
    }

    public abstract static class Graphic {
        /**
         * Raw overlay type; the nested class reads the overlay's private scale and facing fields
         * directly.
         */
        private GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        /**
         * Draw the graphic on the supplied canvas.  Drawing should use the following methods to
         * convert to view coordinates for the graphics that are drawn:
         * <ol>
         * <li>{@link Graphic#scaleX(float)} and {@link Graphic#scaleY(float)}
         * adjust the size of
         * the supplied value from the preview scale to the view scale.</li>
         * <li>{@link Graphic#translateX(float)} and {@link Graphic#translateY(float)}
         * adjust the
         * coordinate from the preview's coordinate system to the view coordinate system.</li>
         * </ol>
         *
         * @param canvas drawing canvas
         */
        public abstract void draw(Canvas canvas);

        /**
         * Adjusts a horizontal value of the supplied value from the preview scale to the view
         * scale.
         */
        public float scaleX(float horizontal) {
            return horizontal * overlay.widthScaleFactor;
        }

        /**
         * Adjusts a vertical value of the supplied value from the preview scale to the view scale.
         */
        public float scaleY(float vertical) {
            return vertical * overlay.heightScaleFactor;
        }

        /**
         * Adjusts the x coordinate from the preview's coordinate system to the view coordinate
         * system, mirrored for the front camera.
         */
        public float translateX(float x) {
            if (overlay.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Mirrors around the view width after scaling; with width 1080 and a scaled x of
                // 100 the result is 980.
                return overlay.getWidth() - scaleX(x);
            } else {
                return scaleX(x);
            }
        }

        /**
         * Adjusts the y coordinate from the preview's coordinate system to the view coordinate
         * system.
         */
        public float translateY(float y) {
            return scaleY(y);
        }

        public void requestRedraw() {
            overlay.postInvalidate();
        }
    }
}
