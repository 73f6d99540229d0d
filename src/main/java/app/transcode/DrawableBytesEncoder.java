package app.transcode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Picks an encoder by the drawable's runtime type: bitmap drawables go to bitmapEncoder, z1.c_2
 * drawables to gifEncoder.
 */
public final class DrawableBytesEncoder implements ResourceTranscoder<Drawable, byte[]> {
    private final q1.d_2 bitmapPool;
    private final ResourceTranscoder<Bitmap, byte[]> bitmapEncoder;
    private final ResourceTranscoder<z1.c_2, byte[]> gifEncoder;

    public DrawableBytesEncoder(
            q1.d_2 bitmapPool, ResourceTranscoder<Bitmap, byte[]> bitmapEncoder, ResourceTranscoder<z1.c_2, byte[]> gifEncoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapEncoder = bitmapEncoder;
        this.gifEncoder = gifEncoder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public p1.c_2<byte[]> transcode(p1.c_2<Drawable> toTranscode, m1.g_2 options) {
        Drawable toConvert = toTranscode.get();
        if (toConvert instanceof BitmapDrawable) {
            p1.c_2<Bitmap> bitmapResource = com.bumptech.glide.load.resource.bitmap.f_2.f(((BitmapDrawable) toConvert).getBitmap(), bitmapPool);
            return bitmapEncoder.transcode(bitmapResource, options);
        } else if (toConvert instanceof z1.c_2) {
            return gifEncoder.transcode(castToGif(toTranscode), options);
        } else {
            // Any other drawable type yields null instead of bytes, so callers must handle a null
            // result.
            return null;
        }
    }

    private static p1.c_2<z1.c_2> castToGif(p1.c_2<Drawable> toCast) {
        // This unchecked double cast is valid only because the caller has already checked that the
        // drawable is a z1.c_2.
        return (p1.c_2<z1.c_2>) (p1.c_2) toCast;
    }
}
