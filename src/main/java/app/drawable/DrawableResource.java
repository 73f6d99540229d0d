package app.drawable;

import android.graphics.drawable.Drawable;

import p1.c_2;

/**
 * A resource wrapping a {@link Drawable}.
 */
final class DrawableResource extends DrawableWrapper<Drawable> {
    private DrawableResource(Drawable drawable) {
        super(drawable);
    }

    /**
     * A null drawable gives null rather than an empty resource.
     */
    static c_2<Drawable> of(Drawable drawable) {
        if (drawable != null) {
            return new DrawableResource(drawable);
        }
        return null;
    }

    @Override
    public void a() {
        // Nothing to release.
    }

    @Override
    public int c() {
        // Estimates bytes as width × height × 4, never below 1; for example, 10 × 20 gives 800.
        return Math.max(1, drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() * 4);
    }

    @Override
    public Class<Drawable> d() {
        return (Class<Drawable>) drawable.getClass();
    }
}
