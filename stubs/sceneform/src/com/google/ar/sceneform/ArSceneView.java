// Stand-in for Sceneform (Google's AR scene renderer, not served by any registry): the view that
// shows the camera and the scene. Here a plain FrameLayout: no GL, no ARCore session of its own.
// While resumed it gets its frames from the camera stand-in (stubs.sceneform.StubArCamera).
package com.google.ar.sceneform;

import android.content.Context;
import android.os.SystemClock;
import android.widget.FrameLayout;
import com.google.ar.core.Frame;
import com.google.ar.core.Session;
import com.google.ar.sceneform.rendering.PlaneRenderer;
import stubs.sceneform.StubArCamera;

public class ArSceneView extends FrameLayout {
    private final Scene scene = new Scene(this);
    private final PlaneRenderer planeRenderer = new PlaneRenderer();
    private Session session;
    private Frame arFrame;
    private long lastFrameMillis;

    public ArSceneView(Context context) { super(context); }

    /** Keeps the session; nothing is started on it. */
    public void setupSession(Session session) { this.session = session; }

    public Session getSession() { return session; }

    public Scene getScene() { return scene; }

    public PlaneRenderer getPlaneRenderer() { return planeRenderer; }

    /** The last camera frame; null before the first one. */
    public Frame getArFrame() { return arFrame; }

    /** Starts taking the camera's frames. */
    public void resume() { StubArCamera.open(this); }

    /** Stops taking them. */
    public void pause() { StubArCamera.close(this); }

    /**
     * One camera frame (from StubArCamera): the frame becomes getArFrame() and the scene's update
     * listeners run.
     */
    public void onCameraFrame(Frame frame) {
        arFrame = frame;
        long now = SystemClock.uptimeMillis();
        float delta = lastFrameMillis == 0 ? 0f : (now - lastFrameMillis) / 1000f;
        lastFrameMillis = now;
        scene.dispatchUpdate(new FrameTime(now / 1000f, delta));
    }
}
