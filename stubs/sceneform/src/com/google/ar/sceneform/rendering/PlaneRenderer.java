// Stand-in for Sceneform (Google's AR scene renderer, not served by any registry): draws detected
// planes; here it keeps its enabled/visible flags and its material.
package com.google.ar.sceneform.rendering;

import java.util.concurrent.CompletableFuture;

public class PlaneRenderer {
    private final CompletableFuture<Material> material = CompletableFuture.completedFuture(new Material());
    private boolean enabled = true, visible = true;

    /** Already completed. */
    public CompletableFuture<Material> getMaterial() { return material; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }

    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isVisible() { return visible; }
}
