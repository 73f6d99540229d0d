/*
 * Shows a sight's picture in one of two modes: a single image, or a comparison of a base and an
 * overlay bitmap split at a position the user drags with a handle. bind removes the children left
 * by an earlier bind, stores the sight and callbacks, and picks the mode from which images the
 * sight has. Glide loads each image asynchronously and reports the result through the Timeout
 * listener. Drags on the handle update overlayX, which drives both the compare view's split and,
 * in onLayout, the handle's horizontal center. When a ViewPager2 is supplied, its swiping is
 * switched off during handle gestures so the pager does not take the drag.
 */
package com.quadatec.futurehistory.sight.detail.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;

import app.config.ScreenUtil;
import app.model.Sight;

import widget.CompareView;
import widget.EyeMenu;

import callback.Timeout;

public class DetailImageView extends ViewGroup {

    /**
     * Drag handle, created only in compare mode; it is set to null by clearViews or when the
     * overlay image fails to load.
     */
    private EyeMenu eyeMenu;
    private CompareView compareView;
    private ImageView singleImageView;

    private Sight sight;
    /**
     * Horizontal pixel position of the split and of the handle's center, kept across layouts;
     * capped at the view width but not bounded below.
     */
    private int overlayX;
    private boolean dragging;
    private Point screenSize;
    private Timeout loadListener;
    private DraggingListener dragListener;
    /**
     * Null unless bindWithPager was used, so every use checks for null; a later plain bind leaves
     * an earlier pager in place.
     */
    private ViewPager2 pager;

    public interface DraggingListener {
        void onDraggingChanged(boolean dragging);
    }

    public DetailImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Removes the children of an earlier bind so a rebind does not stack views; the compare view
     * is released before it is removed.
     */
    private void clearViews() {
        if (compareView != null) {
            compareView.release();
            removeView(compareView);
        }

        if (eyeMenu != null) {
            removeView(eyeMenu);
            eyeMenu = null;
        }

        if (singleImageView != null) {
            removeView(singleImageView);
            singleImageView = null;
        }
    }

    private void loadSingleImage() {
        singleImageView = new ImageView(getContext());
        addView(singleImageView);

        // Decodes at screen size to limit memory, and adds the rank to Glide's cache key so a
        // changed rank loads fresh instead of reusing a cached result. Returning false from each
        // callback lets Glide still set the drawable on the image view.
        Glide.with(getContext().getApplicationContext())
                .load(sight.loadBaseImage(getContext()))
                .apply(new RequestOptions()
                        .override(screenSize.x, screenSize.y)
                        .signature(new ObjectKey(sight.getRank())))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        loadListener.onLoadFailed();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        loadListener.onLoadFinished();
                        return false;
                    }
                })
                .into(singleImageView);
    }

    private void loadCompareImages() {
        compareView = new CompareView(getContext());
        addView(compareView);

        // The base bitmap goes to a custom target, so load success is reported there, only after
        // the bitmap has been handed to the compare view.
        Glide.with(getContext().getApplicationContext())
                .asBitmap()
                .load(sight.loadBaseImage(getContext()))
                .apply(new RequestOptions()
                        .signature(new ObjectKey(sight.getRank())))
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        loadListener.onLoadFailed();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        compareView.setBaseBitmap(resource);
                        loadListener.onLoadFinished();
                    }

                });

        // The overlay is optional in effect: if it fails, the handle is removed and the base image
        // stays without a drag control, and the load listener is not told.
        Glide.with(getContext().getApplicationContext())
                .asBitmap()
                .load(sight.loadOverlayImage(getContext()))
                .apply(new RequestOptions()
                        .signature(new ObjectKey(sight.getRank())))
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        removeView(eyeMenu);
                        eyeMenu = null;
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        compareView.setOverlayBitmap(resource);
                        // Starts the split at the middle, e.g. width 1080 gives 540.
                        setOverlayPosition(getWidth() / 2);

                        // Apply the position again once the compare view has been laid out.
                        compareView.getViewTreeObserver().addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        setOverlayPosition(getWidth() / 2);
                                        compareView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    }
                                });
                    }
                });

        // The handle is added right after both requests are issued, before their results arrive.
        addDragHandle();
    }

    private void addDragHandle() {
        eyeMenu = new EyeMenu(getContext());

        // Labels appear only when years are shown and differ; base 1900 with overlay 1900 hides
        // them.
        boolean hasValidCompareYears = sight.isShowYear()
                && sight.getBaseImageYear() != sight.getOverlayYear();

        if (hasValidCompareYears) {
            eyeMenu.showLabels();
            eyeMenu.setLabelLeft(sight.getImageYearString(getContext()));
            eyeMenu.setLabelRight(sight.getOverlayYearString(getContext()));
        } else {
            eyeMenu.hideLabels();
        }

        addView(eyeMenu);

        eyeMenu.setClickable(true);
        eyeMenu.setFocusable(true);
        eyeMenu.setOnTouchListener(this::onHandleTouch);
    }

    /**
     * DOWN starts a drag and returns true so the following events arrive here. MOVE falls through
     * to lock the pager and move the overlay to the touch's raw X. UP, or CANCEL when the parent
     * takes the gesture, re-enables pager swiping and ends a drag in progress.
     */
    private boolean onHandleTouch(View view, MotionEvent event) {
        // ACTION_MASK strips the pointer index bits, so multi-pointer actions such as a second
        // finger fall to the default case and are not consumed.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pager != null) pager.setUserInputEnabled(true);

                if (dragging) {
                    setIsDragging(false);
                    view.setPressed(false);

                    return true;
                }
                break;

            case MotionEvent.ACTION_DOWN:
                setIsDragging(true);
                view.setPressed(true);

                return true;

            case MotionEvent.ACTION_MOVE:
                break;

            default:
                return false;
        }

        if (pager != null) pager.setUserInputEnabled(false);
        if (dragging) {
            // Raw X is the screen-relative coordinate and is used directly as the position inside
            // this view.
            setOverlayPosition((int) event.getRawX());
            return true;
        }

        return false;
    }

    private void setOverlayPosition(int value) {
        // With width 1080, a value of 270 stores 270 and gives the compare view a fraction of
        // 0.25.
        overlayX = Math.min(value, getWidth());

        if (compareView == null) {
            return;
        }

        compareView.setOverlayRegion((float) value / (float) getWidth());

        invalidate();
        requestLayout();
    }

    private void setIsDragging(boolean value) {
        // Only real changes reach the listener: two DOWN events in a row fire one callback.
        // dragListener must be set by bind before any touch.
        if (value == dragging) {
            return;
        }

        dragging = value;
        dragListener.onDraggingChanged(dragging);
    }

    public void bind(Sight sight, Timeout loadListener, DraggingListener dragListener) {
        this.dragListener = dragListener;

        // Re-read on every bind; the single-image mode uses it as the decode size.
        screenSize = ScreenUtil.getScreenSize(getContext());

        clearViews();

        // Stored after clearViews so the new load callbacks use the new sight and listener.
        this.sight = sight;
        this.loadListener = loadListener;

        // A sight with both images gets compare mode, with only a base image the single mode; with
        // no base image nothing is added and the load listener is never called.
        if (this.sight.hasBaseImage() && this.sight.hasOverlayImage()) {
            loadCompareImages();
        } else if (this.sight.hasBaseImage()) {
            loadSingleImage();
        }
    }

    public void bindWithPager(Sight sight, ViewPager2 pager, Timeout loadListener, DraggingListener dragListener) {
        this.pager = pager;
        bind(sight, loadListener, dragListener);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (compareView != null) {
            compareView.layout(left, top, right, bottom);
        }

        if (singleImageView != null) {
            singleImageView.layout(left, top, right, bottom);
        }

        // Reapplied on every layout so the split fraction follows the current width.
        setOverlayPosition(overlayX);

        if (eyeMenu != null) {
            // The handle sits a quarter of the bottom coordinate above the bottom: bottom 2000, h
            // 200, w 160 and overlayX 540 give left 460, top 1300, right 620, bottom 1500.
            int eyeMenuViewBottomMarginPx = (int)(bottom * 0.25f);
            int w = eyeMenu.getMeasuredWidth();
            int h = eyeMenu.getMeasuredHeight();
            eyeMenu.layout(overlayX - w / 2, bottom - h - eyeMenuViewBottomMarginPx, overlayX + w / 2, bottom - eyeMenuViewBottomMarginPx);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (eyeMenu != null) {
            eyeMenu.measure(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                    getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        }

        if (compareView != null) {
            // The compare view gets this view's own specs; this view then takes the spec size, or
            // the suggested minimum when the spec is unspecified.
            compareView.measure(widthMeasureSpec, heightMeasureSpec);
        }

        setMeasuredDimension(
                getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec)
        );
    }
}
