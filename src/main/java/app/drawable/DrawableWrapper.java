/*
 * Base Glide resource holding a single non-null drawable. initialize prepares the bitmap behind a
 * BitmapDrawable, or the first frame of a GifDrawable, for drawing. get hands out a new drawable
 * from the constant state when there is one, so each caller receives its own instance.
 */
package app.drawable;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.util.Preconditions;

public abstract class DrawableWrapper<T extends Drawable> implements Resource<T>, Initializable {
    protected final T drawable;

    public DrawableWrapper(T drawable) {
        // checkNotNull throws on null, so initialize and get can use drawable without checks.
        this.drawable = Preconditions.checkNotNull(drawable);
    }

    @Override
    public void initialize() {
        if (drawable instanceof BitmapDrawable) {
            ((BitmapDrawable) drawable).getBitmap().prepareToDraw();
        } else if (drawable instanceof GifDrawable) {
            ((GifDrawable) drawable).getFirstFrame().prepareToDraw();
        }
    }

    /**
     * Returns a new drawable from the constant state when there is one, else the wrapped drawable.
     */
    @Override
    public final T get() {
        Drawable.ConstantState constantState = drawable.getConstantState();
        // Without a constant state, every call returns the same held object.
        if (constantState == null) {
            return drawable;
        }
        return (T) constantState.newDrawable();
    }
}
