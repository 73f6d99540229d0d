// Stand-in for Sceneform (Google's AR scene renderer, not served by any registry): a node fixed to
// an ARCore Anchor (the real com.google.ar.core.Anchor; nothing is read from it).
package com.google.ar.sceneform;

import com.google.ar.core.Anchor;

public class AnchorNode extends Node {
    private final Anchor anchor;

    public AnchorNode(Anchor anchor) { this.anchor = anchor; }

    public Anchor getAnchor() { return anchor; }
}
