// Stand-in for the PanoramaGL library (not served by any registry): an image hotspot placed on
// a panorama. Plain Java, no OpenGL: it keeps its listener, id, icon, position and size.
package panorama;

import bitmap.BitmapHolder;

/**
 * A hotspot at (ath, atv): ath is the horizontal angle in -180..180 degrees, atv the vertical
 * angle in 90 (top) .. -90 (bottom), as HotspotMapper computes them. width and height are
 * fractions of the full panorama (width of 360 degrees, height of 180 degrees).
 */
public class ImageHotspot {
    private final ImageHotspotListener listener;
    private final long id;
    private final BitmapHolder image;
    private final float atv, ath, width, height;

    /** Argument order as HotspotMapper passes it: atv (vertical) before ath (horizontal). */
    public ImageHotspot(ImageHotspotListener listener, long id, BitmapHolder image,
                        float atv, float ath, float width, float height) {
        this.listener = listener;
        this.id = id;
        this.image = image;
        this.atv = atv;
        this.ath = ath;
        this.width = width;
        this.height = height;
    }

    public ImageHotspotListener getListener() { return listener; }
    public long getId() { return id; }
    public BitmapHolder getImage() { return image; }
    public float getAtv() { return atv; }
    public float getAth() { return ath; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
}
