package app.transcode;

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
    p1.c_2<R> transcode(p1.c_2<Z> toTranscode, m1.g_2 options);
}
