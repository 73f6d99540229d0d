/*
 * Static helpers for view geometry, sizing and styling: they build rectangles from a view's
 * position and measured size, pick a root container, convert dp to pixels, set width, position and
 * text appearance, and map a gravity constant to an index.
 */
package app.viewutil;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class ViewUtils {
    public static RectF getWindowRect(View v) {
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        // Uses the measured size, so the rect is only meaningful after the view has been measured;
        // window and screen variants differ only in the origin of the coordinates.
        return new RectF(loc[0],
                loc[1],
                loc[0] + v.getMeasuredWidth(),
                loc[1] + v.getMeasuredHeight());
    }

    public static RectF getScreenRect(View v) {
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        return new RectF(loc[0],
                loc[1],
                loc[0] + v.getMeasuredWidth(),
                loc[1] + v.getMeasuredHeight());
    }

    public static ViewGroup getRootContainer(View v) {
        ViewGroup root = (ViewGroup) v.getRootView();
        // A root whose single child is a FrameLayout yields that child; any other root is returned
        // itself.
        if (root.getChildCount() == 1 && root.getChildAt(0) instanceof FrameLayout) {
            return (ViewGroup) root.getChildAt(0);
        } else {
            return root;
        }
    }

    public static int getColor(Context c, int id) {
        return c.getColor(id);
    }

    public static float dpToPx(float dp) {
        // Uses the system display density, e.g. 16 dp at density 2.0 gives 32 px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static void removeGlobalLayout(View view, ViewTreeObserver.OnGlobalLayoutListener layoutListener) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    public static void setTextAppearance(TextView view, int id) {
        view.setTextAppearance(id);
    }

    public static void setWidth(View view, float newWidth) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            // The width is truncated toward zero, e.g. 120.9 becomes 120.
            params.width = (int) newWidth;
        } else {
            // New params take the current height, which is 0 before the view is laid out.
            params = new ViewGroup.LayoutParams((int)newWidth, view.getHeight());
        }

        view.setLayoutParams(params);
    }

    public static void setViewX(View v, int viewX) {
        v.setX(viewX);
    }

    public static void setViewY(View v, int viewY) {
        v.setY(viewY);
    }

    /**
     * Maps END to 0, CENTER to 1, START to 2, TOP to 3 and BOTTOM to 4; any other value, including
     * LEFT, RIGHT or a combined gravity, throws IllegalArgumentException.
     */
    public static int gravityToIndex(int gravity) {
        switch (gravity) {
            case Gravity.CENTER: return 1;
            case Gravity.START: return 2;
            case Gravity.END: return 0;
            case Gravity.TOP: return 3;
            case Gravity.BOTTOM: return 4;
            default: throw new IllegalArgumentException("Gravity must have be CENTER, START, END, TOP or BOTTOM.");
        }
    }
}
