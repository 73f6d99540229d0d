// Stands in for the Google Play services location host (the fused location provider behind
// play-services-location's FusedLocationProviderClient): the location is the one the run sets with
// StubLocation.set; registered callbacks get it on their looper / executor. The same fix is also
// fed to Robolectric's LocationManager ("gps" provider) for code that asks the platform.
package stubs.gms;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public final class StubLocation {
    private StubLocation() {}

    /** One requestLocationUpdates registration: a LocationCallback or LocationListener and where to call it. */
    private static final class Registration {
        final Object receiver;
        final Executor executor;

        Registration(Object receiver, Executor executor) {
            this.receiver = receiver;
            this.executor = executor;
        }

        void deliver(Location fix) {
            executor.execute(() -> {
                synchronized (StubLocation.class) {
                    if (!registrations.contains(this)) return; // removed meanwhile
                }
                Location copy = new Location(fix);
                if (receiver instanceof LocationCallback) {
                    ((LocationCallback) receiver).onLocationResult(LocationResult.create(Collections.singletonList(copy)));
                } else {
                    ((LocationListener) receiver).onLocationChanged(copy);
                }
            });
        }
    }

    private static Location current;
    private static final List<Registration> registrations = new ArrayList<>();
    private static Object run;

    /** Robolectric makes a new Application for every test: the location of an earlier test is dropped then. */
    private static synchronized void sameRun() {
        Object app = RuntimeEnvironment.getApplication();
        if (app != run) {
            run = app;
            current = null;
            registrations.clear();
        }
    }

    /** Sets the device location; every registered callback gets it (posted on its looper). */
    public static void set(double lat, double lng) {
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5f);
        set(l);
    }

    public static void set(Location location) {
        Location l = new Location(location);
        if (l.getTime() == 0) l.setTime(System.currentTimeMillis());
        if (l.getElapsedRealtimeNanos() == 0) l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        List<Registration> targets;
        synchronized (StubLocation.class) {
            sameRun();
            current = l;
            targets = new ArrayList<>(registrations);
        }
        for (Registration r : targets) r.deliver(l);
        feedPlatform(l);
    }

    /** No known location: getLastLocation answers null, callbacks get nothing until the next set. */
    public static synchronized void clear() {
        sameRun();
        current = null;
    }

    /** The current stub location (a copy), or null. */
    public static synchronized Location current() {
        sameRun();
        return current == null ? null : new Location(current);
    }

    /** How many requestLocationUpdates registrations are active. */
    public static synchronized int registrations() {
        sameRun();
        return registrations.size();
    }

    private static void feedPlatform(Location fix) {
        try {
            LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            Location gps = new Location(fix);
            gps.setProvider(LocationManager.GPS_PROVIDER);
            Shadows.shadowOf(lm).simulateLocation(gps);
        } catch (RuntimeException e) {
            // no Robolectric application (yet): only the fused clients get the fix
        }
    }

    // ---- the FusedLocationProviderClient ----

    static FusedLocationProviderClient client(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return StubMaps.proxy(FusedLocationProviderClient.class, (p, m, a) -> fused(app, m, a == null ? new Object[0] : a));
    }

    private static Object fused(Context context, Method m, Object[] a) {
        String n = m.getName();
        boolean location = n.equals("getLastLocation") || n.equals("getCurrentLocation")
                || n.equals("requestLocationUpdates") || n.equals("getLocationAvailability");
        if (location && !permitted(context)) {
            return Tasks.forException(new SecurityException(
                    "Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission to perform any location operations."));
        }
        switch (n) {
            case "getLastLocation":
            case "getCurrentLocation":
                return Tasks.forResult(current());
            case "getLocationAvailability":
                return Tasks.forResult(availability(current() != null));
            case "requestLocationUpdates":
                if (a[1] instanceof PendingIntent) return Tasks.forResult(null); // not served: nothing is sent
                Object receiver = a[1] instanceof Executor ? a[2] : a[1];
                Executor executor = a[1] instanceof Executor ? (Executor) a[1] : looperExecutor((Looper) a[2]);
                Registration r = new Registration(receiver, executor);
                Location now;
                synchronized (StubLocation.class) {
                    sameRun();
                    registrations.removeIf(x -> x.receiver == receiver);
                    registrations.add(r);
                    now = current;
                }
                if (now != null) r.deliver(now);
                return Tasks.forResult(null);
            case "removeLocationUpdates":
                synchronized (StubLocation.class) {
                    registrations.removeIf(x -> x.receiver == a[0]);
                }
                return Tasks.forResult(null);
            case "setMockLocation":
                set((Location) a[0]);
                return Tasks.forResult(null);
            default:
                return Task.class.isAssignableFrom(m.getReturnType()) ? Tasks.forResult(null) : null;
        }
    }

    private static Executor looperExecutor(Looper looper) {
        Handler h = new Handler(looper != null ? looper : Looper.getMainLooper());
        return h::post;
    }

    private static boolean permitted(Context c) {
        int pid = Process.myPid(), uid = Process.myUid();
        return c.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, pid, uid) == PackageManager.PERMISSION_GRANTED
                || c.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, pid, uid) == PackageManager.PERMISSION_GRANTED;
    }

    /** LocationAvailability has no public constructor: take the library's own instance that says so. */
    private static LocationAvailability availability(boolean available) {
        for (Field f : LocationAvailability.class.getFields()) {
            try {
                if (f.getType() == LocationAvailability.class) {
                    LocationAvailability la = (LocationAvailability) f.get(null);
                    if (la != null && la.isLocationAvailable() == available) return la;
                }
            } catch (IllegalAccessException ignored) {
                // not readable: try the next one
            }
        }
        return null;
    }
}
