// Stand-in for the bjornson custom views library (not served by any registry): a TextView
// that can take a custom typeface. The app only uses it as a TextView (setText, clicks,
// layout, animation); the font comes through the standard android:fontFamily /
// textAppearance / setTypeface, which AppCompatTextView already handles.
package de.bjornson.custom;

import android.content.Context;
import android.util.AttributeSet;
import androidx.appcompat.widget.AppCompatTextView;

public class TypefaceTextView extends AppCompatTextView {
    public TypefaceTextView(Context context) { super(context); }

    public TypefaceTextView(Context context, AttributeSet attrs) { super(context, attrs); }

    public TypefaceTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
