package callback;

/**
 * Told when an image has finished loading or failed to load.
 */
public interface ImageLoadListener {
    void onLoadFinished();

    void onLoadFailed();
}
