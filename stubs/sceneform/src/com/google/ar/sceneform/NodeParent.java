// Stand-in for Sceneform (Google's AR scene renderer, not served by any registry): what can hold
// nodes (the Scene or a Node).
package com.google.ar.sceneform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class NodeParent {
    private final List<Node> children = new ArrayList<>();

    /** Direct children, in the order they were attached. */
    public List<Node> getChildren() { return Collections.unmodifiableList(children); }

    void attach(Node child) { children.add(child); }

    void detach(Node child) { children.remove(child); }
}
