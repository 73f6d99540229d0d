package app.drawable;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.graphics.BitmapDrawableCompat;
import i2.j_2;
import p1.b_2;
import p1.c_2;

/**
 * Base resource for a drawable. get hands out a fresh copy when the drawable can be shared through
 * its constant state.
 */
public abstract class DrawableWrapper<T extends Drawable> implements c_2<T>, b_2 {
    protected final T drawable;

    public DrawableWrapper(T drawable) {
        this.drawable = j_2.d(drawable);
    }

    @Override
    public void b() {
        // Prepares the bitmap's drawing data ahead of use. Other drawable types need nothing here.
        if (drawable instanceof BitmapDrawable) {
            ((BitmapDrawable) drawable).getBitmap().prepareToDraw();
        } else if (drawable instanceof BitmapDrawableCompat) {
            ((BitmapDrawableCompat) drawable).getBitmap().prepareToDraw();
        }
    }

    /**
     * Returns a new drawable from the constant state when there is one, else the wrapped drawable.
     */
    @Override
    public final T get() {
        Drawable.ConstantState constantState = drawable.getConstantState();
        if (constantState == null) {
            return drawable;
        }
        return (T) constantState.newDrawable();
    }
}
