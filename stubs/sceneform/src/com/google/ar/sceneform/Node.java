// Stand-in for Sceneform (Google's AR scene renderer, not served by any registry): a scene node
// with a parent, children, a renderable and a local scale (nothing is drawn).
package com.google.ar.sceneform;

import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Renderable;

public class Node extends NodeParent {
    private NodeParent parent;
    private Renderable renderable;
    private Vector3 localScale = new Vector3(1f, 1f, 1f);

    /** Moves this node under {@code parent} (a Scene or a Node); null detaches it. */
    public void setParent(NodeParent parent) {
        if (this.parent != null) this.parent.detach(this);
        this.parent = parent;
        if (parent != null) parent.attach(this);
    }

    public NodeParent getParent() { return parent; }

    public void setRenderable(Renderable renderable) { this.renderable = renderable; }
    public Renderable getRenderable() { return renderable; }

    public void setLocalScale(Vector3 scale) { this.localScale = scale; }
    public Vector3 getLocalScale() { return localScale; }
}
