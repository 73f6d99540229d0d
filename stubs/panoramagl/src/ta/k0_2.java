// Stand-in for the PanoramaGL library (not served by any registry): a spherical panorama
// (obfuscated ta.k0_2). Plain Java: keeps its camera, image and hotspots.
package ta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import panorama.ImageHotspot;

public class k0_2 {
    private final PanoramaCamera camera = new PanoramaCamera();
    private final List<ImageHotspot> hotspots = new ArrayList<>();
    private s_2 image;

    /** The panorama's camera. */
    public PanoramaCamera e() { return camera; }

    /** Adds a hotspot. */
    public void P(ImageHotspot hotspot) { hotspots.add(hotspot); }

    /** Sets the panorama image. */
    public void J(s_2 image) { this.image = image; }

    public s_2 getImage() { return image; }

    public List<ImageHotspot> getHotspots() { return Collections.unmodifiableList(hotspots); }
}
