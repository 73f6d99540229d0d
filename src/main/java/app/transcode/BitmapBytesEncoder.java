package app.transcode;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapBytesEncoder implements ResourceTranscoder<Bitmap, byte[]> {
    private final Bitmap.CompressFormat format;
    private final int quality;

    public BitmapBytesEncoder() {
        // Defaults to JPEG at the top quality value of 100.
        this(Bitmap.CompressFormat.JPEG, 100);
    }

    public BitmapBytesEncoder(Bitmap.CompressFormat format, int quality) {
        this.format = format;
        this.quality = quality;
    }

    @Override
    public p1.c_2<byte[]> transcode(p1.c_2<Bitmap> toTranscode, m1.g_2 options) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Bitmap bitmap = toTranscode.get();
        bitmap.compress(format, quality, os);
        // a() on the input runs only after compress has finished writing the bitmap to the stream.
        toTranscode.a();
        return new w1.b_2(os.toByteArray());
    }
}
