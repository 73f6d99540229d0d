/*
 * Converts a GifDrawable resource into a byte-array resource by copying the drawable's backing
 * buffer through ByteBufferUtil.toBytes. The input resource is not recycled here.
 */
package app.transcode;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.resource.bytes.BytesResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.util.ByteBufferUtil;

import java.nio.ByteBuffer;

public class GifBytesEncoder implements ResourceTranscoder<GifDrawable, byte[]> {
    @Override
    public Resource<byte[]> transcode(Resource<GifDrawable> toTranscode, Options options) {
        GifDrawable gif = toTranscode.get();
        // The bytes come from the buffer returned by getBuffer(); options are not used.
        ByteBuffer byteBuffer = gif.getBuffer();
        return new BytesResource(ByteBufferUtil.toBytes(byteBuffer));
    }
}
