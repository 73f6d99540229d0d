/*
 * Compresses a bitmap resource into a byte-array resource using the format and quality chosen at
 * construction, JPEG at quality 100 by default. The input resource is recycled once the bytes are
 * written.
 */
package app.transcode;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.resource.bytes.BytesResource;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapBytesEncoder implements ResourceTranscoder<Bitmap, byte[]> {
    private final Bitmap.CompressFormat format;
    /**
     * Handed directly to Bitmap.compress, which takes 0 to 100 and ignores it for lossless formats
     * such as PNG.
     */
    private final int quality;

    public BitmapBytesEncoder() {
        this(Bitmap.CompressFormat.JPEG, 100);
    }

    public BitmapBytesEncoder(Bitmap.CompressFormat format, int quality) {
        this.format = format;
        this.quality = quality;
    }

    @Override
    public Resource<byte[]> transcode(Resource<Bitmap> toTranscode, Options options) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Bitmap bitmap = toTranscode.get();
        bitmap.compress(format, quality, os);
        // recycle() on the input runs only after compress has finished writing the bitmap to the stream.
        toTranscode.recycle();
        return new BytesResource(os.toByteArray());
    }
}
