package app.transcode;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.Options;

/**
 * An interface for transcoding and re-encoding resources.
 *
 * @param <Z> The type of the resource to transcode.
 * @param <R> The type of the transcoded resource.
 */
public interface ResourceTranscoder<Z, R> {

    /**
     * Implementations may return null when the input cannot be converted.
     */
    Resource<R> transcode(Resource<Z> toTranscode, Options options);
}
