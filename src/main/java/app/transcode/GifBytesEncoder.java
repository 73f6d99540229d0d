package app.transcode;

import java.nio.ByteBuffer;

public class GifBytesEncoder implements ResourceTranscoder<z1.c_2, byte[]> {
    @Override
    public p1.c_2<byte[]> transcode(p1.c_2<z1.c_2> toTranscode, m1.g_2 options) {
        z1.c_2 gif = toTranscode.get();
        // The bytes come from the buffer returned by c(); options are not used.
        ByteBuffer byteBuffer = gif.c();
        return new w1.b_2(i2.a_2.d(byteBuffer));
    }
}
