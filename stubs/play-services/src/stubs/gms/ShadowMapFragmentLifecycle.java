// Stands in for the Google Play services map host behind SupportMapFragment's lifecycle helper
// (play-services-maps 19.0.0 com.google.android.gms.maps.zzaw, a DeferredLifecycleHelper): it would
// look for Google Play services and load the remote map fragment. Here no remote delegate is ever
// created, so the fragment's lifecycle calls are no-ops; ShadowSupportMapFragment serves the map.
package stubs.gms;

import com.google.android.gms.dynamic.OnDelegateCreatedListener;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.android.gms.maps.zzaw", isInAndroidSdk = false)
public class ShadowMapFragmentLifecycle {
    @Implementation
    protected void createDelegate(OnDelegateCreatedListener<?> listener) {
        // no Google Play services: the stub map needs no remote delegate
    }
}
