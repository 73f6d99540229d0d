// Stand-in for Sceneform (Google's AR scene renderer, not served by any registry): the base of
// things a Node can show; here it only owns a Material.
package com.google.ar.sceneform.rendering;

public abstract class Renderable {
    private final Material material = new Material();

    public Material getMaterial() { return material; }
}
