// Stand-in for Sceneform (Google's AR scene renderer, not served by any registry): the node tree of an
// ArSceneView and its per-frame update listeners.
package com.google.ar.sceneform;

import java.util.ArrayList;
import java.util.List;

public class Scene extends NodeParent {
    public interface OnUpdateListener {
        void onUpdate(FrameTime frameTime);
    }

    private final ArSceneView view;
    private final List<OnUpdateListener> updateListeners = new ArrayList<>();

    Scene(ArSceneView view) { this.view = view; }

    public ArSceneView getView() { return view; }

    public void addOnUpdateListener(OnUpdateListener listener) {
        if (!updateListeners.contains(listener)) updateListeners.add(listener);
    }

    public void removeOnUpdateListener(OnUpdateListener listener) { updateListeners.remove(listener); }

    /** Calls every update listener (a copy of the list, so a listener may remove itself). */
    void dispatchUpdate(FrameTime frameTime) {
        for (OnUpdateListener listener : new ArrayList<>(updateListeners)) listener.onUpdate(frameTime);
    }
}
