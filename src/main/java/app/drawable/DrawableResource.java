/*
 * Glide resource for a drawable that holds nothing to release. of returns null instead of a
 * resource when given null, and getSize estimates bytes as four per intrinsic pixel.
 */
package app.drawable;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Resource;

/**
 * A resource wrapping a {@link Drawable}.
 */
final class DrawableResource extends DrawableWrapper<Drawable> {
    private DrawableResource(Drawable drawable) {
        super(drawable);
    }

    static Resource<Drawable> of(Drawable drawable) {
        if (drawable != null) {
            return new DrawableResource(drawable);
        }
        return null;
    }

    @Override
    public void recycle() {
        // Nothing to release.
    }

    @Override
    public int getSize() {
        // A 100 by 50 drawable gives 20000; a drawable reporting -1 for one side makes the product
        // negative, and max lifts it to 1.
        return Math.max(1, drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() * 4);
    }

    @Override
    public Class<Drawable> getResourceClass() {
        return (Class<Drawable>) drawable.getClass();
    }
}
