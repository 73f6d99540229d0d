// Stand-in for the PanoramaGL library (not served by any registry): the panorama image
// (obfuscated ta.s_2), a plain bitmap holder, no texture upload.
package ta;

import android.graphics.Bitmap;

public class s_2 {
    private final Bitmap bitmap;

    /** {@code copy}: true keeps a copy of the bitmap, false (the app's choice) keeps the given one. */
    public s_2(Bitmap bitmap, boolean copy) {
        this.bitmap = copy ? bitmap.copy(bitmap.getConfig(), false) : bitmap;
    }

    public Bitmap getBitmap() { return bitmap; }
}
