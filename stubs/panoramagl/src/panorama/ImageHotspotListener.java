// Stand-in for the PanoramaGL library (not served by any registry): the listener a hotspot
// reports its taps to. PanoramaActivity implements it and passes itself here.
package panorama;

public interface ImageHotspotListener {
    /** A hotspot was tapped; {@code hotspotId} is the id it was created with. */
    void onHotspotClick(long hotspotId);
}
