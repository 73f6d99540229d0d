// Stand-in for Sceneform (Google's AR scene renderer, not served by any registry): the AR fragment.
// Here an androidx Fragment whose view is a plain FrameLayout holding an ArSceneView; it opens
// no camera and creates no ARCore Session (that needs native code), so it never calls
// getSessionConfiguration itself. Plane taps come from the test hook performTapOnPlane.
package com.google.ar.sceneform.ux;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.fragment.app.Fragment;
import com.google.ar.core.Config;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Session;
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
        root.addView(arSceneView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    /** Null until the fragment's view is created. */
    public ArSceneView getArSceneView() { return arSceneView; }

    /** The session configuration; subclasses override it. Never called by this stand-in. */
    protected Config getSessionConfiguration(Session session) { return new Config(session); }

    public void setOnTapArPlaneListener(OnTapArPlaneListener listener) { this.onTapArPlaneListener = listener; }

    /**
     * Test hook: reports a tap on {@code plane} to the registered tap listener. Returns false
     * when no listener is registered. ARCore's HitResult.createAnchor() is native, so a test
     * passes an anonymous HitResult subclass whose createAnchor() returns an anonymous Anchor
     * subclass (both have protected no-argument constructors that touch no native code).
     */
    public boolean performTapOnPlane(HitResult hitResult, Plane plane, MotionEvent motionEvent) {
        OnTapArPlaneListener listener = onTapArPlaneListener;
        if (listener == null) return false;
        listener.onTapPlane(hitResult, plane, motionEvent);
        return true;
    }
}
