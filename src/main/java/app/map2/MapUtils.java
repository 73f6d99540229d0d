/*
 * Static map helpers. They compute lat/long bounds enclosing markers or sights, estimate the
 * on-screen map area in pixels for the current map view state, and build a filled wedge polygon
 * from a sight's centre.
 */
package app.map2;

import android.content.Context;
import android.graphics.Point;

import androidx.core.content.ContextCompat;

import com.quadatec.futurehistory.main.SightsMapViewModel;
import com.quadatec.futurehistory.taunusstein.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.SphericalUtil;

import java.util.Collection;
import java.util.List;

import app.config.DimensionUtil;
import app.config.ScreenUtil;
import app.model.Sight;

public final class MapUtils {

    private static LatLng offsetLatLng(LatLng latLng, double heading) {
        // computeOffset takes the distance and then the heading. This returns the point 50 metres
        // from latLng along heading, in degrees clockwise from north.
        return SphericalUtil.computeOffset(latLng, 50, heading);
    }

    public static LatLngBounds getBounds(Collection<SightMarkerItem> markerItems) {
        // build() throws IllegalStateException when nothing was included, so an empty collection
        // fails here; the same holds for getBoundsToShowAllMarkers.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (SightMarkerItem item : markerItems) {
            builder.include(item.getPosition());
        }

        return builder.build();
    };

    public static LatLngBounds getBoundsToShowAllMarkers(List<Sight> points) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (Sight point : points) {
            builder.include(new LatLng(point.latitude, point.longitude));
        }

        return builder.build();
    };

    public static Point getMapSize(Context context, SightsMapViewModel.MapViewState mapViewState) {
        Point size = new Point();
        Point screenSize = ScreenUtil.getScreenSize(context);
        // Height is the screen height minus the app bar: a 1920-pixel screen with a 168-pixel bar
        // gives 1752.
        size.y = (int) (screenSize.y - context.getResources().getDimension(R.dimen.app_bar_height));
        if (mapViewState == SightsMapViewModel.MapViewState.EXPANDED) {
            float widthFactor = DimensionUtil.getDimensionFactor(context, R.dimen.sight_thumb_expanded_display_width_factor);
            // In the expanded state the width is a fraction of the screen, for example factor 0.4
            // on 1080 pixels gives 432.
            size.x = (int) (screenSize.x * widthFactor);
        } else {
            // Otherwise the thumbnail width is subtracted from the full screen width.
            size.x = (int) (screenSize.x - context.getResources().getDimension(R.dimen.sight_thumb_width));
        }
        return size;
    }

    public static PolygonOptions createSightPolygonOptions(Context context, LatLng center, Sight sight) {
        // A closed triangle runs from center to two points 50 metres out, at headings getRadius()
        // minus and plus half of getZoom(). Values 90 and 40 give headings 70 and 110, a 40-degree
        // wedge pointing east.
        LatLng[] polygon = new LatLng[]{
                center,
                offsetLatLng(center, sight.getRadius() - sight.getZoom() / 2d),
                offsetLatLng(center, sight.getRadius() + sight.getZoom() / 2d),
                center
        };

        return new PolygonOptions()
                .add(polygon)
                .strokeColor(0)
                .strokeWidth(0f)
                .fillColor(ContextCompat.getColor(context, R.color.map_view_overlay));
    }
}
