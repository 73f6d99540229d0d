// Stands in for the Google Play services map renderer's shape objects: the remote delegates behind
// play-services-maps' Marker, Polyline, Polygon, Circle, GroundOverlay and TileOverlay. Each one is
// a java.lang.reflect.Proxy over the library's (obfuscated) AIDL interface, keeping its properties.
package stubs.gms;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.model.BitmapDescriptor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the remote delegate behind a map Marker, Polyline, Polygon, Circle, GroundOverlay or
 * TileOverlay: unlike the Play services renderer, which draws each shape, it draws nothing and
 * only keeps property values, first copied from the options object, then replaced by setters and
 * returned by getters. Showing or hiding the info window only records a flag, and removal just
 * marks the object and drops it from the owning StubMap's object list.
 */
final class MapObject implements InvocationHandler {

    /**
     * The kinds of shapes. Each table maps the AIDL method name (as javap shows it for
     * play-services-maps 19.0.0) to: a property to read, "=a,b" properties to set, or "#op".
     */
    enum Kind {
        MARKER("m", com.google.android.gms.internal.maps.zzah.class,
                "zzd alpha|zze rotation|zzf zIndex|zzg #hash|zzh iconView|zzi tag|zzj position|zzk #id|zzl snippet"
                + "|zzm title|zzn #hide|zzo #remove|zzp =alpha|zzq =anchorU,anchorV|zzr =draggable|zzs =flat"
                + "|zzt =icon|zzu =iconView|zzv =infoWindowAnchorU,infoWindowAnchorV|zzw =position|zzx =rotation"
                + "|zzy =snippet|zzz =tag|zzA =title|zzB =visible|zzC =zIndex|zzD #show|zzE #eq|zzF draggable"
                + "|zzG flat|zzH infoWindowShown|zzI visible"),
        POLYLINE("pl", com.google.android.gms.internal.maps.zzap.class,
                "zzd width|zze zIndex|zzf color|zzg jointType|zzh #hash|zzi tag|zzj endCap|zzk startCap|zzl #id"
                + "|zzm pattern|zzn points|zzo spans|zzp #remove|zzq =clickable|zzr =color|zzs =endCap|zzt =geodesic"
                + "|zzu =jointType|zzv =pattern|zzw =points|zzx =spans|zzy =startCap|zzz =tag|zzA =visible"
                + "|zzB =width|zzC =zIndex|zzD #eq|zzE clickable|zzF geodesic|zzG visible"),
        POLYGON("pg", com.google.android.gms.internal.maps.zzam.class,
                "zzd strokeWidth|zze zIndex|zzf fillColor|zzg strokeColor|zzh strokeJointType|zzi #hash|zzj tag"
                + "|zzk #id|zzl holes|zzm points|zzn strokePattern|zzo #remove|zzp =clickable|zzq =fillColor"
                + "|zzr =geodesic|zzs =holes|zzt =points|zzu =strokeColor|zzv =strokeJointType|zzw =strokePattern"
                + "|zzx =strokeWidth|zzy =tag|zzz =visible|zzA =zIndex|zzB #eq|zzC clickable|zzD geodesic|zzE visible"),
        CIRCLE("ci", com.google.android.gms.internal.maps.zzl.class,
                "zzd radius|zze strokeWidth|zzf zIndex|zzg fillColor|zzh strokeColor|zzi #hash|zzj tag|zzk center"
                + "|zzl #id|zzm strokePattern|zzn #remove|zzo =center|zzp =clickable|zzq =fillColor|zzr =radius"
                + "|zzs =strokeColor|zzt =strokePattern|zzu =strokeWidth|zzv =tag|zzw =visible|zzx =zIndex|zzy #eq"
                + "|zzz clickable|zzA visible"),
        GROUND_OVERLAY("go", com.google.android.gms.internal.maps.zzv.class,
                "zzd bearing|zze height|zzf transparency|zzg width|zzh zIndex|zzi #hash|zzj tag|zzk location"
                + "|zzl bounds|zzm #id|zzn #remove|zzo =bearing|zzp =clickable|zzq =width|zzr =width,height"
                + "|zzs =image|zzt =location|zzu =bounds|zzv =tag|zzw =transparency|zzx =visible|zzy =zIndex"
                + "|zzz #eq|zzA clickable|zzB visible"),
        TILE_OVERLAY("to", com.google.android.gms.internal.maps.zzau.class,
                "zzd transparency|zze zIndex|zzf #hash|zzg #id|zzh #noop|zzi #remove|zzj =fadeIn|zzk =transparency"
                + "|zzl =visible|zzm =zIndex|zzn #eq|zzo fadeIn|zzp visible");

        final String prefix;
        final Class<?> type;
        final Map<String, String> table = new HashMap<>();

        Kind(String prefix, Class<?> type, String spec) {
            this.prefix = prefix;
            this.type = type;
            for (String entry : spec.split("\\|")) {
                String[] kv = entry.split(" ");
                table.put(kv[0], kv[1]);
            }
        }
    }

    final Kind kind;
    final StubMap map;
    final int number;
    final Map<String, Object> props = new HashMap<>();
    final Object proxy;
    boolean removed;

    MapObject(Kind kind, StubMap map, int number, Object options) {
        this.kind = kind;
        this.map = map;
        this.number = number;
        for (String spec : kind.table.values()) {
            for (String key : spec.replace("=", "").split(",")) {
                if (!key.startsWith("#") && !props.containsKey(key)) copyFromOptions(options, key);
            }
        }
        this.proxy = StubMaps.proxy(kind.type, this);
    }

    /** Takes the initial value of a property from getX() / isX() of the options object, if it has one. */
    private void copyFromOptions(Object options, String key) {
        String cap = Character.toUpperCase(key.charAt(0)) + key.substring(1);
        for (String name : new String[] {"get" + cap, "is" + cap}) {
            try {
                Method m = options.getClass().getMethod(name);
                Object v = m.invoke(options);
                if (v instanceof BitmapDescriptor) v = ((BitmapDescriptor) v).zza();
                if (v instanceof List) v = new ArrayList<>((List<?>) v);
                if (v != null) props.put(key, v);
                return;
            } catch (ReflectiveOperationException ignored) {
                // the options class has no such getter: the property starts unset
            }
        }
    }

    String id() {
        return kind.prefix + number;
    }

    boolean visible() {
        return !removed && !Boolean.FALSE.equals(props.get("visible"));
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) {
        String spec = kind.table.get(method.getName());
        if (spec == null) return null;
        switch (spec) {
            case "#hash": return number;
            case "#id": return id();
            case "#eq": return args[0] == proxy;
            case "#show": props.put("infoWindowShown", true); return null;
            case "#hide": props.put("infoWindowShown", false); return null;
            case "#remove": removed = true; map.objects.remove(this); return null;
            case "#noop": return null;
            default: break;
        }
        if (spec.startsWith("=")) {
            String[] keys = spec.substring(1).split(",");
            for (int i = 0; i < keys.length; i++) {
                Object v = args[i] instanceof List ? new ArrayList<>((List<?>) args[i]) : args[i];
                props.put(keys[i], v);
            }
            return null;
        }
        Object v = props.get(spec);
        if (v instanceof List) return new ArrayList<>((List<?>) v);
        if (v == null && method.getReturnType() == IObjectWrapper.class) return null; // proxy wraps null
        return v;
    }

    @Override
    public String toString() {
        return "Stub" + kind + "[" + id() + " " + props.get("position") + " " + props.get("title") + "]";
    }
}
