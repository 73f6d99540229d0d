// Stands in for the device's camera as ARCore tracks it (the camera images and the plane tracking
// behind Sceneform's ArSceneView): a run gives it a frame with StubArCamera.frame, in which the
// floor in front of the camera is tracked as a plane or not. Every resumed scene view gets that
// frame as its ARCore Frame; a hit test on it hits the tracked plane.
package stubs.sceneform;

import android.view.MotionEvent;
import com.google.ar.core.Anchor;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.Trackable;
import com.google.ar.sceneform.ArSceneView;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class StubArCamera {
    private StubArCamera() {}

    /** The floor: the one plane this camera can track (plain Java; no native tracking). */
    private static final Plane FLOOR = new Plane() {};
    private static final List<ArSceneView> resumed = new ArrayList<>();

    /** A scene view resumed: it gets the frames from now on. */
    public static void open(ArSceneView view) { if (!resumed.contains(view)) resumed.add(view); }

    /** A scene view paused: it gets no more frames. */
    public static void close(ArSceneView view) { resumed.remove(view); }

    /** Gives every resumed scene view one camera frame, in which the floor plane is tracked when {@code planeTracked}. */
    public static void frame(boolean planeTracked) {
        for (ArSceneView view : new ArrayList<>(resumed)) {
            view.onCameraFrame(new CameraFrame(view.getSession(), planeTracked ? List.of(FLOOR) : List.of()));
        }
    }

    /** A session-less ARCore Frame: its tracked planes count as updated in it, and every hit test hits them. */
    private static final class CameraFrame extends Frame {
        private final Session session;
        private final List<Plane> planes;

        CameraFrame(Session session, List<Plane> planes) {
            this.session = session;
            this.planes = planes;
        }

        @Override
        public <T extends Trackable> Collection<T> getUpdatedTrackables(Class<T> type) {
            List<T> result = new ArrayList<>();
            for (Plane plane : planes) if (type.isInstance(plane)) result.add(type.cast(plane));
            return result;
        }

        @Override
        public List<HitResult> hitTest(MotionEvent motionEvent) {
            List<HitResult> hits = new ArrayList<>();
            for (Plane plane : planes) hits.add(new PlaneHit(session, plane));
            return hits;
        }
    }

    /** A hit on a tracked plane; its anchor is the session's (the hit point itself is not modelled). */
    private static final class PlaneHit extends HitResult {
        private final Session session;
        private final Plane plane;

        PlaneHit(Session session, Plane plane) {
            this.session = session;
            this.plane = plane;
        }

        @Override
        public Trackable getTrackable() { return plane; }

        @Override
        public Anchor createAnchor() { return session.createAnchor(Pose.IDENTITY); }
    }
}
