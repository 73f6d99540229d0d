package app.transcode;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.Options;

/**
 * A simple resource transcoder that does nothing.
 *
 * @param <Z> This type of Resource to transcode.
 */
public class UnitTranscoder<Z> implements ResourceTranscoder<Z, Z> {

    private static final UnitTranscoder<?> INSTANCE = new UnitTranscoder<>();

    /**
     * Returns the shared instance.
     *
     * @param <Z> The type of resource to transcode.
     */
    public static <Z> ResourceTranscoder<Z, Z> get() {
        // This unchecked cast is sound because transcode only returns its argument and never reads
        // its type.
        return (ResourceTranscoder<Z, Z>) INSTANCE;
    }

    @Override
    public Resource<Z> transcode(Resource<Z> toTranscode, Options options) {
        // Returns the same resource object, so ownership stays with the caller.
        return toTranscode;
    }
}
