package callback;

/**
 * Told when an image has finished loading or failed to load.
 */
public interface Timeout {
    void onLoadFinished();

    void onLoadFailed();
}
