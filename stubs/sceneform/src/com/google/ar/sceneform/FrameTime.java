// Stand-in for Sceneform (Google's AR scene renderer, not served by any registry): the time of a
// scene update, passed to Scene.OnUpdateListener.
package com.google.ar.sceneform;

public class FrameTime {
    private final float startSeconds, deltaSeconds;

    public FrameTime(float startSeconds, float deltaSeconds) {
        this.startSeconds = startSeconds;
        this.deltaSeconds = deltaSeconds;
    }

    public float getStartSeconds() { return startSeconds; }
    public float getDeltaSeconds() { return deltaSeconds; }
}
