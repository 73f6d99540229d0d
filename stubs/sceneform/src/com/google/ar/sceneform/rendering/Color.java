// Stand-in for Sceneform (Google's AR scene renderer, not served by any registry): a plain RGBA
// colour, components 0..1.
package com.google.ar.sceneform.rendering;

public class Color {
    public float r, g, b, a;

    /** Opaque colour (a = 1). */
    public Color(float r, float g, float b) { this.r = r; this.g = g; this.b = b; this.a = 1f; }
}
