// Stand-in for the PanoramaGL library (not served by any registry): the panorama manager
// that PanoramaActivity drives. Plain Java, no OpenGL: it keeps the panorama and content view,
// a lifecycle state, and turns a tap on the content view into a hotspot callback
// (ImageHotspotListener.onHotspotClick).
package panorama;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class PanoramaManager {
    /** Lifecycle state set by onCreate / onResume / onPause / onDestroy. */
    public enum State { NEW, CREATED, RESUMED, PAUSED, DESTROYED }

    /** A hotspot is hit within its half size, but never less than this many degrees. */
    public static final float MIN_HIT_DEGREES = 5f;

    private final Context context;
    private View contentView;
    private SphericalPanorama panorama;
    private State state = State.NEW;
    private boolean touchEnabled, started;
    private int renderCount;
    private float downX, downY;
    private boolean tracking;

    public PanoramaManager(Context context) { this.context = context; }

    /** The view the panorama fills; its size maps touches to angles. */
    public void setContentView(View contentView) { this.contentView = contentView; }

    public void onCreate() { setState(State.CREATED); }

    /** Enables touch handling (without it onTouchEvent ignores events). */
    public void enableTouch() { touchEnabled = true; }

    public void onResume() { setState(State.RESUMED); }

    public void onPause() { setState(State.PAUSED); }

    /** Final: later lifecycle calls and touches are ignored. */
    public void onDestroy() { setState(State.DESTROYED); started = false; }

    public void setPanorama(SphericalPanorama panorama) { this.panorama = panorama; }

    /** Requests one render of the current panorama (counted, nothing drawn). */
    public void requestRender() { if (panorama != null && state != State.DESTROYED) renderCount++; }

    /** Starts the render loop; see {@link #isRendering()}. */
    public void startRendering() { if (state != State.DESTROYED) started = true; }

    /**
     * An ACTION_UP within the touch slop of its ACTION_DOWN is a tap: its position
     * over the content view maps to an angle (see {@link #hotspotAt}) and a hotspot there is
     * reported through {@link #dispatchHotspotTap}. Returns whether the event was handled
     * (touch enabled, not destroyed, a panorama set).
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || state == State.DESTROYED || panorama == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tracking = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (tracking && moved(event)) tracking = false;
                break;
            case MotionEvent.ACTION_UP:
                if (tracking && !moved(event)) {
                    ImageHotspot hit = hotspotAt(event.getX(), event.getY());
                    if (hit != null) dispatchHotspotTap(hit);
                }
                tracking = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                break;
            default:
                break;
        }
        return true;
    }

    private boolean moved(MotionEvent event) {
        float slop = ViewConfiguration.get(context).getScaledTouchSlop();
        return Math.hypot(event.getX() - downX, event.getY() - downY) > slop;
    }

    /**
     * The hotspot at window position (x, y), or null. The content view shows the whole
     * panorama unrolled, ignoring the camera: x over its width maps to ath -180..180, y over its
     * height to atv 90..-90. A hotspot is hit when both angle differences are within
     * max(half its size, MIN_HIT_DEGREES); of several, the nearest wins.
     */
    public ImageHotspot hotspotAt(float x, float y) {
        if (panorama == null || contentView == null) return null;
        int w = contentView.getWidth(), h = contentView.getHeight();
        if (w <= 0 || h <= 0) return null;
        int[] origin = new int[2];
        contentView.getLocationInWindow(origin);
        float ath = (x - origin[0]) / w * 360f - 180f;
        float atv = 90f - (y - origin[1]) / h * 180f;
        ImageHotspot best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ImageHotspot hotspot : panorama.getHotspots()) {
            float dAth = Math.abs(((ath - hotspot.getAth()) % 360f + 540f) % 360f - 180f);
            float dAtv = Math.abs(atv - hotspot.getAtv());
            if (dAth > Math.max(hotspot.getWidth() * 180f, MIN_HIT_DEGREES)
                    || dAtv > Math.max(hotspot.getHeight() * 90f, MIN_HIT_DEGREES)) continue;
            double distance = Math.hypot(dAth, dAtv);
            if (distance < bestDistance) { best = hotspot; bestDistance = distance; }
        }
        return best;
    }

    /**
     * Reports a tap on {@code hotspot} to its listener (onHotspotClick(id)). Returns false, without a call,
     * when the manager is destroyed, the hotspot is not on the current panorama, or has no listener.
     */
    public boolean dispatchHotspotTap(ImageHotspot hotspot) {
        if (state == State.DESTROYED || panorama == null || hotspot == null
                || !panorama.getHotspots().contains(hotspot) || hotspot.getListener() == null) return false;
        hotspot.getListener().onHotspotClick(hotspot.getId());
        return true;
    }

    private void setState(State next) { if (state != State.DESTROYED) state = next; }

    public State getState() { return state; }
    public View getContentView() { return contentView; }
    public SphericalPanorama getPanorama() { return panorama; }
    public boolean isTouchEnabled() { return touchEnabled; }
    /** True after startRendering() while resumed. */
    public boolean isRendering() { return started && state == State.RESUMED; }
    public int getRenderCount() { return renderCount; }
}
