// Stands in for the Google Play services maps host (which this machine lacks): installs stub
// CameraUpdateFactory and BitmapDescriptorFactory delegates into play-services-maps, and gives
// tests and the start command hooks onto the stub maps (markers, shapes, camera, clicks).
package stubs.gms;

import android.os.Looper;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public final class StubMaps {
    private StubMaps() {}

    /** What a stub BitmapDescriptor holds: kind (bitmap, default, asset, file, path, pin, resource) and source. */
    public static final class Icon {
        public final String kind;
        public final Object source;

        Icon(String kind, Object source) {
            this.kind = kind;
            this.source = source;
        }

        @Override
        public String toString() {
            return "Icon[" + kind + (source == null ? "" : " " + source) + "]";
        }
    }

    private static final Map<GoogleMap, StubMap> MAPS = new WeakHashMap<>();
    private static GoogleMap last;
    private static boolean installed;
    private static Object run;

    /** Robolectric makes a new Application for every test: the maps of an earlier test are dropped then. */
    private static void sameRun() {
        Object app = RuntimeEnvironment.getApplication();
        if (app != run) {
            run = app;
            MAPS.clear();
            last = null;
        }
    }

    /** Puts the stub delegates into CameraUpdateFactory and BitmapDescriptorFactory (once). */
    public static synchronized void install() {
        if (installed) return;
        installed = true;
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (p, m, a) -> ObjectWrapper.wrap(cameraOp(m.getName(), a))));
        BitmapDescriptorFactory.zza(proxy(com.google.android.gms.internal.maps.zzi.class, (p, m, a) -> {
            String kind = Map.of("zzd", "default", "zze", "default", "zzf", "asset", "zzg", "bitmap",
                    "zzh", "file", "zzi", "path", "zzj", "pin", "zzk", "resource").getOrDefault(m.getName(), m.getName());
            return ObjectWrapper.wrap(new Icon(kind, a == null || a.length == 0 ? null : a[0]));
        }));
    }

    private static StubMap.CamOp cameraOp(String name, Object[] a) {
        switch (name) {
            case "newCameraPosition": return m -> (CameraPosition) a[0];
            case "newLatLng": return m -> with(m.camera, (LatLng) a[0], m.camera.zoom);
            case "newLatLngZoom": return m -> with(m.camera, (LatLng) a[0], (Float) a[1]);
            case "newLatLngBounds": return (StubMap.SizedOp) m -> m.viewport().fit((LatLngBounds) a[0], (Integer) a[1], -1, -1);
            case "newLatLngBoundsWithSize":
                return m -> m.viewport().fit((LatLngBounds) a[0], (Integer) a[3], (Integer) a[1], (Integer) a[2]);
            case "scrollBy": return m -> m.viewport().scrollBy((Float) a[0], (Float) a[1]);
            case "zoomBy": return m -> with(m.camera, m.camera.target, m.camera.zoom + (Float) a[0]);
            case "zoomByWithFocus": return m -> m.viewport().zoomAround((Float) a[0], (Integer) a[1], (Integer) a[2]);
            case "zoomIn": return m -> with(m.camera, m.camera.target, m.camera.zoom + 1);
            case "zoomOut": return m -> with(m.camera, m.camera.target, m.camera.zoom - 1);
            case "zoomTo": return m -> with(m.camera, m.camera.target, (Float) a[0]);
            default: throw new UnsupportedOperationException("CameraUpdateFactory." + name);
        }
    }

    private static CameraPosition with(CameraPosition c, LatLng target, float zoom) {
        return new CameraPosition(target, zoom, c.tilt, c.bearing);
    }

    // ---- plumbing shared by the stub delegates ----

    /** A Proxy for an AIDL interface; Object methods by identity, asBinder() null, null answers → 0/false. */
    static <T> T proxy(Class<T> type, InvocationHandler h) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new Aidl(h)));
    }

    private static final class Aidl implements InvocationHandler {
        final InvocationHandler inner;

        Aidl(InvocationHandler inner) {
            this.inner = inner;
        }

        @Override
        public Object invoke(Object p, Method m, Object[] a) throws Throwable {
            if (m.getDeclaringClass() == Object.class) {
                switch (m.getName()) {
                    case "equals": return p == a[0];
                    case "hashCode": return System.identityHashCode(p);
                    default: return inner.toString();
                }
            }
            if (m.getName().equals("asBinder")) return null;
            Object r = inner.invoke(p, m, a);
            return r != null ? r : zero(m.getReturnType());
        }
    }

    /** The handler behind a stub delegate, or null. */
    static Object handler(Object delegate) {
        if (delegate == null || !Proxy.isProxyClass(delegate.getClass())) return null;
        InvocationHandler h = Proxy.getInvocationHandler(delegate);
        return h instanceof Aidl ? ((Aidl) h).inner : null;
    }

    private static Object zero(Class<?> t) {
        if (t == boolean.class) return false;
        if (t == int.class) return 0;
        if (t == float.class) return 0f;
        if (t == double.class) return 0d;
        if (t == long.class) return 0L;
        if (t == IObjectWrapper.class) return ObjectWrapper.wrap(null);
        return null;
    }

    /** Calls method {@code name} with {@code args.length} parameters on a library stub (listener wrapper). */
    static Object call(Object target, String name, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        Throwable cause = e.getCause();
                        if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                        if (cause instanceof Error) throw (Error) cause;
                        throw new RuntimeException(cause);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no " + name + "/" + args.length + " on " + target.getClass());
    }

    /** The delegate inside a library model object (Marker.zza and the like), found by its type. */
    private static MapObject delegateOf(Object model) {
        for (Field f : model.getClass().getDeclaredFields()) {
            if (android.os.IInterface.class.isAssignableFrom(f.getType())) {
                try {
                    f.setAccessible(true);
                    Object h = handler(f.get(model));
                    if (h instanceof MapObject) return (MapObject) h;
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException(model + " was not made by a stub map");
    }

    static synchronized void register(GoogleMap map, StubMap state) {
        sameRun();
        MAPS.put(map, state);
    }

    static synchronized void delivered(GoogleMap map) {
        sameRun();
        last = map;
    }

    private static synchronized StubMap state(GoogleMap map) {
        sameRun();
        StubMap s = MAPS.get(map);
        if (s == null) throw new IllegalArgumentException(map + " is not a stub map");
        return s;
    }

    private static <T> List<T> wrap(GoogleMap map, MapObject.Kind kind, Function<Object, T> wrapper) {
        List<T> out = new ArrayList<>();
        for (MapObject o : state(map).objects(kind)) out.add(wrapper.apply(o.proxy));
        return out;
    }

    // ---- test hooks ----

    /** The GoogleMap last delivered to an OnMapReadyCallback, or null. */
    public static synchronized GoogleMap lastMap() {
        sameRun();
        return last;
    }

    /** The markers on the map that are not removed and visible, in the order they were added. */
    public static List<Marker> markers(GoogleMap map) {
        return wrap(map, MapObject.Kind.MARKER, d -> new Marker((com.google.android.gms.internal.maps.zzah) d));
    }

    public static List<Polyline> polylines(GoogleMap map) {
        return wrap(map, MapObject.Kind.POLYLINE, d -> new Polyline((com.google.android.gms.internal.maps.zzap) d));
    }

    public static List<Polygon> polygons(GoogleMap map) {
        return wrap(map, MapObject.Kind.POLYGON, d -> new Polygon((com.google.android.gms.internal.maps.zzam) d));
    }

    /** What the marker's icon was made from (an {@link Icon}), or null for the default icon. */
    public static Icon icon(Marker marker) {
        Object w = delegateOf(marker).props.get("icon");
        return w == null ? null : (Icon) ObjectWrapper.unwrap((IObjectWrapper) w);
    }

    /**
     * A tap on a marker, as the real map handles it: the marker-click listener runs; if it does not
     * consume the tap, the info window opens (when the marker has a title) and the camera moves to the
     * marker. Returns what the listener returned.
     */
    public static boolean clickMarker(GoogleMap map, Marker marker) {
        StubMap s = state(map);
        MapObject o = delegateOf(marker);
        if (o.map != s || !o.visible()) throw new IllegalArgumentException(marker.getId() + " is not visible on this map");
        Object consumed = s.fire("OnMarkerClickListener", o.proxy);
        if (Boolean.TRUE.equals(consumed)) return true;
        if (o.props.get("title") != null) o.props.put("infoWindowShown", true);
        LatLng pos = (LatLng) o.props.get("position");
        s.animate(m -> with(m.camera, pos, m.camera.zoom), null);
        return false;
    }

    public static void clickInfoWindow(GoogleMap map, Marker marker) {
        state(map).fire("OnInfoWindowClickListener", delegateOf(marker).proxy);
    }

    public static void clickMap(GoogleMap map, LatLng point) {
        state(map).fire("OnMapClickListener", point);
    }

    /** A camera move made by the user's fingers (reason REASON_GESTURE), e.g. a pan or pinch. */
    public static void moveCameraByGesture(GoogleMap map, CameraUpdate update) {
        state(map).move((StubMap.CamOp) ObjectWrapper.unwrap(update.zza()), StubMap.REASON_GESTURE);
    }

    public static CameraPosition cameraPosition(GoogleMap map) {
        return state(map).camera;
    }

    /** The bounds the camera shows now (Projection.getVisibleRegion().latLngBounds). */
    public static LatLngBounds visibleBounds(GoogleMap map) {
        return state(map).viewport().visibleRegion().latLngBounds;
    }

    /** The listeners set on the map, by name without "set" (e.g. "OnCameraIdleListener"); the library's wrappers. */
    public static boolean hasListener(GoogleMap map, String name) {
        return state(map).listeners.containsKey(name);
    }

    /**
     * Runs the main looper until the maps are quiet: clustering (maps-utils runs it on background
     * threads), marker animations and camera listeners. Each round idles the main looper, lets the
     * clock run 16 ms and waits 20 ms of real time; it stops after 5 quiet rounds or maxMillis.
     */
    public static void settle(long maxMillis) {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("call settle() on the main thread");
        long end = System.currentTimeMillis() + maxMillis;
        String before = null;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            ShadowLooper.shadowMainLooper().idle();
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(16));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            String now = snapshot();
            quiet = now.equals(before) && ShadowLooper.shadowMainLooper().isIdle() ? quiet + 1 : 0;
            before = now;
        }
    }

    public static void settle() {
        settle(5000);
    }

    private static synchronized String snapshot() {
        sameRun();
        StringBuilder sb = new StringBuilder();
        for (StubMap s : MAPS.values()) {
            sb.append(s.camera).append(';');
            for (MapObject o : s.objects) sb.append(o.id()).append(o.props.get("position")).append(o.visible()).append(',');
        }
        return sb.toString();
    }
}
