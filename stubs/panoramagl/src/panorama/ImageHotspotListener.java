// Stand-in for the PanoramaGL library (not served by any registry): the listener a hotspot
// reports its taps to. PanoramaActivity passes itself here and implements it through xa.b_2.
package panorama;

public interface ImageHotspotListener {
    /** A hotspot was tapped; {@code hotspotId} is the id it was created with. */
    void y(long hotspotId);
}
