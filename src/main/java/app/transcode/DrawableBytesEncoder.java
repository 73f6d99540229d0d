/*
 * Converts a drawable resource into bytes by delegating to one of two encoders, chosen by the
 * drawable's runtime type. Any other drawable type yields null.
 */
package app.transcode;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Picks an encoder by the drawable's runtime type: bitmap drawables go to bitmapEncoder, GifDrawable
 * drawables to gifEncoder.
 */
public final class DrawableBytesEncoder implements ResourceTranscoder<Drawable, byte[]> {
    /**
     * Used only to wrap a bitmap drawable's bitmap as a BitmapResource for the bitmap encoder.
     */
    private final BitmapPool bitmapPool;
    private final ResourceTranscoder<Bitmap, byte[]> bitmapEncoder;
    private final ResourceTranscoder<GifDrawable, byte[]> gifEncoder;

    public DrawableBytesEncoder(
            BitmapPool bitmapPool, ResourceTranscoder<Bitmap, byte[]> bitmapEncoder, ResourceTranscoder<GifDrawable, byte[]> gifEncoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapEncoder = bitmapEncoder;
        this.gifEncoder = gifEncoder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Resource<byte[]> transcode(Resource<Drawable> toTranscode, Options options) {
        Drawable toConvert = toTranscode.get();
        if (toConvert instanceof BitmapDrawable) {
            // The bitmap is pulled out of the drawable and rewrapped as a Resource<Bitmap>, since
            // the bitmap encoder accepts only that type.
            Resource<Bitmap> bitmapResource = BitmapResource.obtain(((BitmapDrawable) toConvert).getBitmap(), bitmapPool);
            return bitmapEncoder.transcode(bitmapResource, options);
        } else if (toConvert instanceof GifDrawable) {
            // The original resource is passed on unchanged, only retyped, since its drawable is a
            // GifDrawable.
            return gifEncoder.transcode(castToGif(toTranscode), options);
        } else {
            // Other drawable types, such as a ColorDrawable, produce null, so callers must handle
            // a null result.
            return null;
        }
    }

    private static Resource<GifDrawable> castToGif(Resource<Drawable> toCast) {
        // This unchecked double cast is valid only because the caller has already checked that the
        // drawable is a GifDrawable.
        return (Resource<GifDrawable>) (Resource) toCast;
    }
}
