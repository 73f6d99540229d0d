// Stand-in for the PanoramaGL library (not served by any registry): the hotspot listener under
// its obfuscated name. PanoramaActivity implements xa.b_2 and is also passed where a
// panorama.ImageHotspotListener is expected (HotspotViewModel.createHotspotItems), so the two are
// one type: b_2 extends ImageHotspotListener and its callback is the inherited y(long).
package xa;

import panorama.ImageHotspotListener;

public interface b_2 extends ImageHotspotListener {
}
