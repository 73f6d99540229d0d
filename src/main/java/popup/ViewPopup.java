/*
 * Builds a PopupWindow around content the caller supplies. The constructor colours the content,
 * wraps it in a vertical frame with an optional arrow on the anchor's side and creates the window;
 * show then places the window and may dim what lies behind it. Placement has three cases: with no
 * anchor it is centred on the activity's decor view, Gravity.TOP puts it above the anchor, and any
 * other gravity drops it below. Unset Builder fields keep their defaults: below, with an arrow,
 * outside-touchable, not focusable, not dimmed, and colours of 0, which is fully transparent.
 */
package popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup holding a given content view, shown below or above an anchor view (centred on the
 * screen without one), optionally with an arrow towards the anchor and a dimmed background.
 */
public class ViewPopup {

    private final PopupWindow window;
    private final Context context;
    private final View anchor;
    private final int gravity;
    private final boolean dimBackground;

    private ViewPopup(Builder builder) {
        this.context = builder.context;
        this.anchor = builder.anchor;
        this.gravity = builder.gravity;
        this.dimBackground = builder.dimBackground;

        View content = builder.contentView;
        content.setBackgroundColor(builder.backgroundColor);
        // textId picks the TextView in the content that takes textColor; if the content has no
        // view with that id, only the background colour is set.
        TextView text = content.findViewById(builder.textId);
        if (text != null) {
            text.setTextColor(builder.textColor);
        }

        LinearLayout frame = new LinearLayout(builder.context);
        frame.setOrientation(LinearLayout.VERTICAL);
        frame.setGravity(Gravity.CENTER_HORIZONTAL);
        // Any gravity other than TOP, such as Gravity.LEFT, counts as below.
        boolean below = gravity != Gravity.TOP;
        // The arrow goes first when the popup hangs below the anchor and last when it sits above
        // it, so it is always on the side that faces the anchor.
        if (builder.arrow && below) {
            frame.addView(createArrow(builder, "\u25B2"));
        }
        frame.addView(content);
        if (builder.arrow && !below) {
            frame.addView(createArrow(builder, "\u25BC"));
        }

        window = new PopupWindow(frame, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, builder.focusable);
        window.setOutsideTouchable(builder.outsideTouchable);
        // A transparent window background leaves only the content's colour and the arrow visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private static TextView createArrow(Builder builder, String glyph) {
        TextView arrow = new TextView(builder.context);
        arrow.setText(glyph);
        // The arrow takes the bubble's background colour, so it reads as part of the bubble.
        arrow.setTextColor(builder.backgroundColor);
        return arrow;
    }

    public void show() {
        if (anchor == null) {
            // Without an anchor, the window needs an activity's decor view as its parent; with any
            // other context nothing is shown and nothing is dimmed.
            if (!(context instanceof Activity)) {
                return;
            }
            window.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        } else if (gravity == Gravity.TOP) {
            View content = window.getContentView();
            // The content's height is needed before the popup is shown; for example, a 40 px
            // anchor and 100 px of content give an offset of -140, so the popup's bottom meets the
            // anchor's top.
            content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            window.showAsDropDown(anchor, 0, -anchor.getHeight() - content.getMeasuredHeight());
        } else {
            window.showAsDropDown(anchor);
        }
        // Dimming comes after showing, because the popup's root carries window layout parameters
        // only once it is in a window.
        if (dimBackground) {
            dimBehind();
        }
    }

    public void dismiss() {
        window.dismiss();
    }

    /** Dims the window below the popup; the popup's root is the view the window manager holds. */
    private void dimBehind() {
        View root = window.getContentView().getRootView();
        if (!(root.getLayoutParams() instanceof WindowManager.LayoutParams)) {
            return;
        }
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.4f;
        WindowManager windowManager =
                (WindowManager) root.getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.updateViewLayout(root, params);
    }

    public static class Builder {
        private final Context context;
        private View anchor;
        private int gravity = Gravity.BOTTOM;
        private boolean arrow = true;
        private boolean dimBackground;
        private View contentView;
        private int textId;
        private boolean focusable;
        private boolean outsideTouchable = true;
        private int textColor;
        private int backgroundColor;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchor(View anchor) {
            this.anchor = anchor;
            return this;
        }

        /** Gravity.TOP shows the popup above the anchor; anything else below it. */
        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder arrow(boolean arrow) {
            this.arrow = arrow;
            return this;
        }

        public Builder dimBackground(boolean dimBackground) {
            this.dimBackground = dimBackground;
            return this;
        }

        /** The content, and the id of the TextView in it that takes the text colour. */
        public Builder contentView(View contentView, int textId) {
            this.contentView = contentView;
            this.textId = textId;
            return this;
        }

        public Builder focusable(boolean focusable) {
            this.focusable = focusable;
            return this;
        }

        public Builder outsideTouchable(boolean outsideTouchable) {
            this.outsideTouchable = outsideTouchable;
            return this;
        }

        public Builder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder backgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public ViewPopup build() {
            return new ViewPopup(this);
        }
    }
}
