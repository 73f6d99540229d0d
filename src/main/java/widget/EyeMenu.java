package widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The drag handle of the compare slider: a round grip with the year of the left (base) image on
 * its left and that of the right (overlay) image on its right.
 */
public class EyeMenu extends LinearLayout {

    private final TextView labelLeft;
    private final TextView labelRight;

    public EyeMenu(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        float density = getResources().getDisplayMetrics().density;

        labelLeft = createLabel(context, density, Gravity.END);
        labelRight = createLabel(context, density, Gravity.START);

        TextView grip = new TextView(context);
        grip.setText("\u25C0\u25B6");
        grip.setGravity(Gravity.CENTER);
        grip.setTextColor(Color.DKGRAY);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.WHITE);
        grip.setBackground(circle);
        int size = (int) (48 * density);

        addView(labelLeft);
        addView(grip, new LayoutParams(size, size));
        addView(labelRight);
    }

    /** Both labels have the same minimum width, which keeps the grip near the middle. */
    private static TextView createLabel(Context context, float density, int gravity) {
        TextView label = new TextView(context);
        label.setGravity(gravity);
        label.setMinWidth((int) (56 * density));
        label.setTextColor(Color.WHITE);
        label.setBackgroundColor(0x99000000);
        int padding = (int) (4 * density);
        label.setPadding(padding, padding, padding, padding);
        return label;
    }

    public void showLabels() {
        labelLeft.setVisibility(View.VISIBLE);
        labelRight.setVisibility(View.VISIBLE);
    }

    /** Hidden labels keep their space, so the grip stays centred on the divider. */
    public void hideLabels() {
        labelLeft.setVisibility(View.INVISIBLE);
        labelRight.setVisibility(View.INVISIBLE);
    }

    public void setLabelLeft(String text) {
        labelLeft.setText(text);
    }

    public void setLabelRight(String text) {
        labelRight.setText(text);
    }
}
