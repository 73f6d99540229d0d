// Stands in for the Google Play services map renderer behind play-services-maps' GoogleMap (its
// IGoogleMapDelegate): keeps the camera, the shapes, the settings and the listeners set on the
// map, answers the projection, and calls the camera listeners after each move. No drawing.
package stubs.gms;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

final class StubMap implements InvocationHandler {
    /** A camera update as made by the stub CameraUpdateFactory: the new camera for this map. */
    interface CamOp {
        CameraPosition apply(StubMap map);
    }

    /** A camera update that depends on the view size (newLatLngBounds(bounds, padding)). */
    interface SizedOp extends CamOp {}

    static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;
    static final int REASON_GESTURE = 1, REASON_DEVELOPER_ANIMATION = 3;

    final Supplier<View> view;
    final IGoogleMapDelegate delegate;
    final GoogleMap googleMap;
    final List<MapObject> objects = new ArrayList<>();
    final Map<String, Object> listeners = new HashMap<>();
    private final Map<String, Boolean> flags = new HashMap<>();
    private final Map<String, Boolean> ui = new HashMap<>();
    private final IUiSettingsDelegate uiDelegate;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final int[] counters = new int[MapObject.Kind.values().length];

    CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    int mapType = GoogleMap.MAP_TYPE_NORMAL;
    int colorScheme;
    int[] padding = {0, 0, 0, 0};
    private float minPref = -1, maxPref = -1;
    private LatLngBounds targetBounds;
    private boolean loaded, moving, idlePosted;
    private Runnable animation;
    private Object animationCallback;
    private SizedOp pendingFit;
    private CameraPosition pendingFrom;
    private View watched;

    StubMap(Supplier<View> view, GoogleMapOptions options) {
        this.view = view;
        flags.put("BuildingsEnabled", true);
        flags.put("IndoorEnabled", true);
        for (String g : new String[] {"Compass", "IndoorLevelPicker", "MapToolbar", "MyLocationButton",
                "RotateGestures", "ScrollGestures", "ScrollGesturesEnabledDuringRotateOrZoom", "TiltGestures",
                "ZoomGestures"}) {
            ui.put(g, true);
        }
        ui.put("ZoomControls", false);
        if (options != null) {
            if (options.getCamera() != null) camera = options.getCamera();
            if (options.getMapType() != -1) mapType = options.getMapType();
            if (options.getMinZoomPreference() != null) minPref = options.getMinZoomPreference();
            if (options.getMaxZoomPreference() != null) maxPref = options.getMaxZoomPreference();
        }
        this.uiDelegate = StubMaps.proxy(IUiSettingsDelegate.class, (p, m, a) -> uiSetting(m.getName(), a));
        this.delegate = StubMaps.proxy(IGoogleMapDelegate.class, this);
        this.googleMap = new GoogleMap(delegate);
    }

    // ---- view size ----

    private boolean hasSize() {
        View v = view.get();
        return v != null && v.getWidth() > 0 && v.getHeight() > 0;
    }

    /**
     * A newLatLngBounds update made before the map view has a size was computed for 1080×1920; it is
     * done again for the real size when the view is laid out, unless the camera moved meanwhile.
     */
    private void rememberFit(CamOp op, CameraPosition result) {
        if (!(op instanceof SizedOp) || hasSize()) {
            pendingFit = null;
            return;
        }
        pendingFit = (SizedOp) op;
        pendingFrom = result;
        viewCreated();
    }

    void viewCreated() {
        View v = view.get();
        if (pendingFit == null || v == null || v == watched) return;
        watched = v;
        v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View lv, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                if (lv.getWidth() <= 0 || lv.getHeight() <= 0) return;
                lv.removeOnLayoutChangeListener(this);
                watched = null;
                SizedOp op = pendingFit;
                pendingFit = null;
                if (op != null && camera == pendingFrom) move(op, REASON_DEVELOPER_ANIMATION);
            }
        });
    }

    Viewport viewport() {
        View v = view.get();
        int w = v != null ? v.getWidth() : 0, h = v != null ? v.getHeight() : 0;
        // Without a laid-out view, this stub measures the camera against a 1080×1920 viewport, and
        // rememberFit reapplies a newLatLngBounds update once the view has a size; the real map
        // instead throws IllegalStateException for newLatLngBounds(bounds, padding) while its size
        // is 0.
        if (w <= 0 || h <= 0) {
            w = 1080;
            h = 1920;
        }
        float density = (v != null ? v.getResources() : Resources.getSystem()).getDisplayMetrics().density;
        return new Viewport(camera, w, h, padding, density);
    }

    float minZoom() {
        return minPref >= 0 ? Math.max(MIN_ZOOM, minPref) : MIN_ZOOM;
    }

    float maxZoom() {
        return maxPref >= 0 ? Math.min(MAX_ZOOM, maxPref) : MAX_ZOOM;
    }

    private void setCamera(CameraPosition cp) {
        double lat = cp.target.latitude, lng = cp.target.longitude;
        if (targetBounds != null) {
            lat = Math.max(targetBounds.southwest.latitude, Math.min(targetBounds.northeast.latitude, lat));
            if (!targetBounds.contains(new LatLng(lat, lng))) lng = targetBounds.getCenter().longitude;
        }
        float zoom = Math.max(minZoom(), Math.min(maxZoom(), cp.zoom));
        float bearing = ((cp.bearing % 360) + 360) % 360;
        camera = new CameraPosition(new LatLng(lat, lng), zoom, Math.max(0, Math.min(90, cp.tilt)), bearing);
    }

    // ---- camera moves and their listeners ----

    /** moveCamera: the camera changes at once; the listeners are called on the main looper. */
    void move(CamOp op, int reason) {
        cancelAnimation();
        setCamera(op.apply(this));
        rememberFit(op, camera);
        main.post(() -> {
            started(reason);
            fire("OnCameraMoveListener");
            scheduleIdle();
        });
    }

    /** animateCamera: the camera reaches the target in a task on the main looper, then the callback finishes. */
    void animate(CamOp op, Object callback) {
        cancelAnimation();
        CameraPosition target = op.apply(this);
        Runnable run = new Runnable() {
            @Override
            public void run() {
                if (animation != this) return;
                animation = null;
                animationCallback = null;
                started(REASON_DEVELOPER_ANIMATION);
                setCamera(target);
                rememberFit(op, camera);
                fire("OnCameraMoveListener");
                if (callback != null) StubMaps.call(callback, "zzc"); // CancelableCallback.onFinish
                scheduleIdle();
            }
        };
        animation = run;
        animationCallback = callback;
        main.post(run);
    }

    void cancelAnimation() {
        if (animation == null) return;
        main.removeCallbacks(animation);
        Object cb = animationCallback;
        animation = null;
        animationCallback = null;
        if (cb != null) StubMaps.call(cb, "zzb"); // CancelableCallback.onCancel
        fire("OnCameraMoveCanceledListener");
    }

    private void started(int reason) {
        if (moving) return;
        moving = true;
        fire("OnCameraMoveStartedListener", reason);
    }

    private void scheduleIdle() {
        if (idlePosted) return;
        idlePosted = true;
        main.post(() -> {
            idlePosted = false;
            moving = false;
            fire("OnCameraIdleListener");
            fire("OnCameraChangeListener", camera);
        });
    }

    /** After the first delivery: the map "renders" once, so the idle listener and the loaded callback run. */
    void delivered() {
        if (loaded) return;
        main.post(() -> {
            if (loaded) return;
            loaded = true;
            fire("OnCameraIdleListener");
            Object cb = listeners.remove("OnMapLoadedCallback");
            if (cb != null) StubMaps.call(cb, "zzb");
        });
    }

    Object fire(String listener, Object... args) {
        Object l = listeners.get(listener);
        return l == null ? null : StubMaps.call(l, "zzb", args);
    }

    // ---- shapes ----

    private Object add(MapObject.Kind kind, Object options) {
        MapObject o = new MapObject(kind, this, counters[kind.ordinal()]++, options);
        objects.add(o);
        return o.proxy;
    }

    List<MapObject> objects(MapObject.Kind kind) {
        List<MapObject> out = new ArrayList<>();
        for (MapObject o : objects) if (o.kind == kind && o.visible()) out.add(o);
        return out;
    }

    // ---- IGoogleMapDelegate ----

    @Override
    public Object invoke(Object self, Method method, Object[] a) {
        String n = method.getName();
        switch (n) {
            case "getCameraPosition": return camera;
            case "getMinZoomLevel": return minZoom();
            case "getMaxZoomLevel": return maxZoom();
            case "getMapType": return mapType;
            case "setMapType": mapType = (Integer) a[0]; return null;
            case "getMapColorScheme": return colorScheme;
            case "setMapColorScheme": colorScheme = (Integer) a[0]; return null;
            case "getMyLocation": return isFlag("MyLocationEnabled") ? StubLocation.current() : null;
            case "getProjection": return projection(viewport());
            case "getUiSettings": return uiDelegate;
            case "moveCamera": move(op(a[0]), REASON_DEVELOPER_ANIMATION); return null;
            case "animateCamera": animate(op(a[0]), null); return null;
            case "animateCameraWithCallback": animate(op(a[0]), a[1]); return null;
            // The duration argument is ignored in this stub: the camera jumps to the target in one
            // posted main-looper task, while the real map animates over the given milliseconds.
            case "animateCameraWithDurationAndCallback": animate(op(a[0]), a[2]); return null;
            case "stopAnimation": cancelAnimation(); return null;
            case "clear": for (MapObject o : new ArrayList<>(objects)) o.removed = true; objects.clear(); return null;
            case "setPadding": padding = new int[] {(Integer) a[0], (Integer) a[1], (Integer) a[2], (Integer) a[3]}; return null;
            case "setMinZoomPreference": minPref = (Float) a[0]; return null;
            case "setMaxZoomPreference": maxPref = (Float) a[0]; return null;
            case "resetMinMaxZoomPreference": minPref = -1; maxPref = -1; return null;
            case "setLatLngBoundsForCameraTarget": targetBounds = (LatLngBounds) a[0]; return null;
            case "addMarker": return add(MapObject.Kind.MARKER, a[0]);
            case "addPolyline": return add(MapObject.Kind.POLYLINE, a[0]);
            case "addPolygon": return add(MapObject.Kind.POLYGON, a[0]);
            case "addCircle": return add(MapObject.Kind.CIRCLE, a[0]);
            case "addGroundOverlay": return add(MapObject.Kind.GROUND_OVERLAY, a[0]);
            case "addTileOverlay": return add(MapObject.Kind.TILE_OVERLAY, a[0]);
            case "getMapAsync": main.post(() -> StubMaps.call(a[0], "zzb", delegate)); return null;
            case "snapshot":
            case "snapshotForTest":
                Viewport vp = viewport();
                // The bitmap handed to the snapshot callback is blank, since this stub draws
                // nothing, while the real map captures its rendered contents.
                Bitmap bmp = Bitmap.createBitmap(vp.w, vp.h, Bitmap.Config.ARGB_8888);
                main.post(() -> StubMaps.call(a[0], "zzb", bmp));
                return null;
            // Any style is accepted here, while the real setMapStyle returns false when the style
            // cannot be parsed.
            case "setMapStyle": return true;
            case "setIndoorEnabled": flags.put("IndoorEnabled", (Boolean) a[0]); return true;
            default: break;
        }
        if (n.startsWith("set") && (n.endsWith("Listener") || n.endsWith("Callback") || n.endsWith("Adapter"))) {
            String key = n.substring(3);
            if (a[0] == null) listeners.remove(key); else listeners.put(key, a[0]);
            if (key.equals("OnMapLoadedCallback") && loaded && a[0] != null) {
                main.post(() -> {
                    Object cb = listeners.remove("OnMapLoadedCallback");
                    if (cb != null) StubMaps.call(cb, "zzb");
                });
            }
            return null;
        }
        if (n.startsWith("set") && a != null && a.length == 1 && a[0] instanceof Boolean) {
            flags.put(n.substring(3), (Boolean) a[0]);
            return null;
        }
        if (n.startsWith("is")) return isFlag(n.substring(2));
        return null; // lifecycle calls, content description, location source, ...: nothing to keep
    }

    boolean isFlag(String name) {
        return Boolean.TRUE.equals(flags.get(name));
    }

    private static CamOp op(Object wrapper) {
        return (CamOp) ObjectWrapper.unwrap((IObjectWrapper) wrapper);
    }

    private Object uiSetting(String n, Object[] a) {
        String key = n.replaceFirst("^(set|is)", "").replaceFirst("Enabled$", "");
        if (n.equals("setScrollGesturesEnabledDuringRotateOrZoom") || n.equals("isScrollGesturesEnabledDuringRotateOrZoom")) {
            key = "ScrollGesturesEnabledDuringRotateOrZoom";
        }
        if (n.startsWith("set")) {
            List<String> keys = key.equals("AllGestures")
                    ? Arrays.asList("RotateGestures", "ScrollGestures", "TiltGestures", "ZoomGestures") : Arrays.asList(key);
            for (String k : keys) ui.put(k, (Boolean) a[0]);
            return null;
        }
        return Boolean.TRUE.equals(ui.get(key));
    }

    /** A Projection is a snapshot of the camera at the time it was asked for, as in the real map. */
    static IProjectionDelegate projection(Viewport vp) {
        return StubMaps.proxy(IProjectionDelegate.class, (p, m, a) -> {
            switch (m.getName()) {
                case "toScreenLocation":
                case "toScreenLocationWithAltitude":
                    return ObjectWrapper.wrap(vp.toScreen((LatLng) a[0]));
                case "fromScreenLocation":
                    Point pt = (Point) ObjectWrapper.unwrap((IObjectWrapper) a[0]);
                    return vp.fromScreen(pt.x, pt.y);
                case "getVisibleRegion":
                    return vp.visibleRegion();
                default:
                    return null;
            }
        });
    }

    @Override
    public String toString() {
        return "StubGoogleMap[" + camera + ", " + objects.size() + " objects]";
    }
}
