// Stand-in for the PanoramaGL library (not served by any registry): the panorama image, a plain
// bitmap holder, no texture upload.
package panorama;

import android.graphics.Bitmap;

public class PanoramaImage {
    private final Bitmap bitmap;

    /** {@code copy}: true keeps a copy of the bitmap, false (the app's choice) keeps the given one. */
    public PanoramaImage(Bitmap bitmap, boolean copy) {
        this.bitmap = copy ? bitmap.copy(bitmap.getConfig(), false) : bitmap;
    }

    public Bitmap getBitmap() { return bitmap; }
}
