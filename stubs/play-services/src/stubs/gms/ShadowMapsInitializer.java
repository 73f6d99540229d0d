// Stands in for the Google Play services maps host behind play-services-maps' MapsInitializer:
// initialization always succeeds and installs the stub factories (see StubMaps.install).
package stubs.gms;

import android.content.Context;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = MapsInitializer.class, isInAndroidSdk = false)
public class ShadowMapsInitializer {
    @Implementation
    protected static int initialize(Context context) {
        StubMaps.install();
        return 0; // ConnectionResult.SUCCESS
    }

    @Implementation
    protected static int initialize(Context context, MapsInitializer.Renderer renderer, OnMapsSdkInitializedCallback callback) {
        StubMaps.install();
        if (callback != null) callback.onMapsSdkInitialized(MapsInitializer.Renderer.LATEST);
        return 0;
    }
}
