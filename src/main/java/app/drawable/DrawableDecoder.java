/*
 * Adapts Glide's decoding step for sources that are already drawables: handles accepts every
 * source, and decode ignores the requested width and height and hands the drawable to
 * DrawableResource.of, which gives null for null.
 */
package app.drawable;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;

/**
 * A decoder that wraps a {@link Drawable} in a resource without changing it.
 *
 */
public class DrawableDecoder implements ResourceDecoder<Drawable, Drawable> {

    @Override
    public boolean handles(@NonNull Drawable source, @NonNull Options options) {
        return true;
    }

    @Override
    public Resource<Drawable> decode(@NonNull Drawable source, int width, int height,
                           @NonNull Options options) {
        return DrawableResource.of(source);
    }
}
