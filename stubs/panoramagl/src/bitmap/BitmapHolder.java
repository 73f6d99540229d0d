// Stand-in for the PanoramaGL library (not served by any registry): the image holder that
// panorama.ImageHotspot takes as its icon. Plain Java, no OpenGL.
package bitmap;

import android.graphics.Bitmap;

/** Holds a hotspot's icon bitmap. */
public class BitmapHolder {
    private final Bitmap bitmap;

    public BitmapHolder(Bitmap bitmap) { this.bitmap = bitmap; }

    public Bitmap getBitmap() { return bitmap; }
}
