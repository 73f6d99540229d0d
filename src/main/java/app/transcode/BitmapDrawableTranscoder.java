package app.transcode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.load.resource.bitmap.a0_2;

import i2.j_2;

/**
 * An {@link ResourceTranscoder} that converts {@link android.graphics.Bitmap}s into
 * {@link android.graphics.drawable.BitmapDrawable}s.
 */
public class BitmapDrawableTranscoder implements ResourceTranscoder<Bitmap, BitmapDrawable> {
    private final Resources resources;

    public BitmapDrawableTranscoder(Resources resources) {
        this.resources = j_2.d(resources);
    }

    @Override
    public p1.c_2<BitmapDrawable> transcode(p1.c_2<Bitmap> toTranscode, m1.g_2 options) {
        // The result is built from the stored resources and the incoming bitmap resource; options
        // are not used.
        return a0_2.f(resources, toTranscode);
    }
}
