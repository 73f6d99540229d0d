// Stand-in for Sceneform (Google's AR scene renderer, not served by any registry): the AR fragment.
// Here an androidx Fragment whose view is a plain FrameLayout holding an ArSceneView. On resume it
// creates the ARCore Session once and configures it through getSessionConfiguration, as the real
// fragment does; a single tap on the scene view reaches the tap listener as a hit on a plane that
// the camera's last frame tracks.
package com.google.ar.sceneform.ux;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.UnavailableException;
import com.google.ar.sceneform.ArSceneView;

public class ArFragment extends Fragment {
    /** Called when the user taps a detected plane. */
    public interface OnTapArPlaneListener {
        void onTapPlane(HitResult hitResult, Plane plane, MotionEvent motionEvent);
    }

    private ArSceneView arSceneView;
    private OnTapArPlaneListener onTapArPlaneListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        arSceneView = new ArSceneView(inflater.getContext());
        GestureDetector gestures = new GestureDetector(inflater.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) { return true; }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onSingleTap(e);
                return true;
            }
        });
        arSceneView.setOnTouchListener((view, event) -> gestures.onTouchEvent(event));
        root.addView(arSceneView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    /** Creates and configures the session on the first resume; the scene view then takes the camera's frames. */
    @Override
    public void onResume() {
        super.onResume();
        if (arSceneView.getSession() == null) {
            try {
                Session session = new Session(requireActivity());
                session.configure(getSessionConfiguration(session));
                arSceneView.setupSession(session);
            } catch (UnavailableException e) {
                Toast.makeText(requireActivity(), e.toString(), Toast.LENGTH_LONG).show();
                return;
            }
        }
        arSceneView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        arSceneView.pause();
    }

    /** Null until the fragment's view is created. */
    public ArSceneView getArSceneView() { return arSceneView; }

    /** The session configuration; subclasses override it. */
    protected Config getSessionConfiguration(Session session) { return new Config(session); }

    public void setOnTapArPlaneListener(OnTapArPlaneListener listener) { this.onTapArPlaneListener = listener; }

    /** Reports the first plane that a tap hits in the last frame to the tap listener, if any. */
    private void onSingleTap(MotionEvent motionEvent) {
        Frame frame = arSceneView.getArFrame();
        OnTapArPlaneListener listener = onTapArPlaneListener;
        if (frame == null || listener == null) return;
        for (HitResult hit : frame.hitTest(motionEvent)) {
            if (hit.getTrackable() instanceof Plane) {
                listener.onTapPlane(hit, (Plane) hit.getTrackable(), motionEvent);
                return;
            }
        }
    }
}
