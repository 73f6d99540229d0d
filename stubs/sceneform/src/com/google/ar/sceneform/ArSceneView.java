// Stand-in for Sceneform (Google's AR scene renderer, not served by any registry): the view that
// shows the camera and the scene. Here a plain FrameLayout: no camera, no GL, no ARCore session
// of its own. Frames come only from the test hook {@link #updateFrame}.
package com.google.ar.sceneform;

import android.content.Context;
import android.os.SystemClock;
import android.widget.FrameLayout;
import com.google.ar.core.Frame;
import com.google.ar.core.Plane;
import com.google.ar.core.Session;
import com.google.ar.core.Trackable;
import com.google.ar.sceneform.rendering.PlaneRenderer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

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

    /** The last frame given by {@link #updateFrame}; null before the first one. */
    public Frame getArFrame() { return arFrame; }

    /**
     * Test hook standing in for one camera frame: the frame becomes getArFrame(), its
     * getUpdatedTrackables(Plane.class) returns {@code updatedPlanes} (none when empty), and
     * the scene's update listeners run. Planes are real ARCore Planes; a test makes one without
     * a session as an anonymous subclass (its protected constructor is plain Java).
     */
    public void updateFrame(Plane... updatedPlanes) {
        arFrame = new PlanesFrame(Arrays.asList(updatedPlanes));
        long now = SystemClock.uptimeMillis();
        float delta = lastFrameMillis == 0 ? 0f : (now - lastFrameMillis) / 1000f;
        lastFrameMillis = now;
        scene.dispatchUpdate(new FrameTime(now / 1000f, delta));
    }

    /** A session-less ARCore Frame reporting the given trackables as updated. */
    private static final class PlanesFrame extends Frame {
        private final List<Trackable> updated;

        PlanesFrame(List<? extends Trackable> updated) { this.updated = new ArrayList<>(updated); }

        @Override
        public <T extends Trackable> Collection<T> getUpdatedTrackables(Class<T> type) {
            List<T> result = new ArrayList<>();
            for (Trackable t : updated) if (type.isInstance(t)) result.add(type.cast(t));
            return result;
        }
    }
}
