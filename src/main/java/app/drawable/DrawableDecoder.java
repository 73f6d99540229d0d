package app.drawable;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import m1.g_2;
import m1.i_2;
import p1.c_2;

/**
 * A decoder that wraps a {@link Drawable} in a resource without changing it.
 *
 */
public class DrawableDecoder implements i_2<Drawable, Drawable> {

    @Override
    public boolean a(@NonNull Drawable source, @NonNull g_2 options) {
        // Accepts every drawable, whatever the options.
        return true;
    }

    @Override
    public c_2<Drawable> b(@NonNull Drawable source, int width, int height,
                           @NonNull g_2 options) {
        // Width, height and options are ignored, and the source is wrapped unchanged.
        return DrawableResource.of(source);
    }
}
