// Stands in for the Google Play services map host behind play-services-maps' SupportMapFragment:
// a Robolectric shadow whose view is a plain FrameLayout and whose getMapAsync delivers, on the
// main looper, one stub GoogleMap per fragment (see StubMap). Subclasses such as the app's
// TouchSupportMapFragment get the same behaviour through super.onCreateView / getMapAsync.
package stubs.gms;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.lifecycle.Lifecycle;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = SupportMapFragment.class, isInAndroidSdk = false)
public class ShadowSupportMapFragment {
    @RealObject private SupportMapFragment fragment;
    private FrameLayout mapView;
    private StubMap map;

    @Implementation
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        StubMaps.install();
        Context context = inflater != null ? inflater.getContext() : fragment.requireContext();
        mapView = new FrameLayout(context);
        if (map != null) map.viewCreated();
        return mapView;
    }

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        if (callback == null) throw new NullPointerException("callback must not be null.");
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("getMapAsync must be called on the main thread.");
        StubMaps.install();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fragment.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) return;
            GoogleMap googleMap = map().googleMap;
            StubMaps.delivered(googleMap);
            callback.onMapReady(googleMap);
            map.delivered();
        });
    }

    private StubMap map() {
        if (map == null) {
            Bundle args = fragment.getArguments();
            GoogleMapOptions options = args == null ? null : args.getParcelable("MapOptions");
            map = new StubMap(() -> mapView, options);
            StubMaps.register(map.googleMap, map);
        }
        return map;
    }
}
