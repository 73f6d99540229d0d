// Stand-in for the PanoramaGL library (not served by any registry): a spherical panorama.
// Plain Java: keeps its camera, image and hotspots.
package panorama;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SphericalPanorama {
    private final PanoramaCamera camera = new PanoramaCamera();
    private final List<ImageHotspot> hotspots = new ArrayList<>();
    private PanoramaImage image;

    /** The panorama's camera. */
    public PanoramaCamera getCamera() { return camera; }

    /** Adds a hotspot. */
    public void addHotspot(ImageHotspot hotspot) { hotspots.add(hotspot); }

    /** Sets the panorama image. */
    public void setImage(PanoramaImage image) { this.image = image; }

    public PanoramaImage getImage() { return image; }

    public List<ImageHotspot> getHotspots() { return Collections.unmodifiableList(hotspots); }
}
