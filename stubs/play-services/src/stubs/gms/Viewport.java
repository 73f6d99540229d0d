// Stands in for the projection maths of the Google Play services map renderer (behind
// play-services-maps' Projection / CameraUpdateFactory): Web Mercator between lat/lng and screen
// pixels for one camera position and view size. No drawing.
package stubs.gms;

import android.graphics.Point;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/** One camera over a view of w×h pixels with padding {left, top, right, bottom}. Immutable. */
final class Viewport {
    final CameraPosition cam;
    final int w, h;
    final int[] pad;
    final float density;

    Viewport(CameraPosition cam, int w, int h, int[] pad, float density) {
        this.cam = cam;
        this.w = w;
        this.h = h;
        this.pad = pad.clone();
        this.density = density;
    }

    /** Size of the whole world in pixels at this zoom: 256 dp at zoom 0. */
    static double worldSize(float density, double zoom) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    /** Mercator y of a latitude, 0 (north edge) .. 1 (south edge). */
    static double mercatorY(double lat) {
        double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double latitude(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2 * Math.PI * mercatorY)));
    }

    private double cx() { return pad[0] + (w - pad[0] - pad[2]) / 2.0; }

    private double cy() { return pad[1] + (h - pad[1] - pad[3]) / 2.0; }

    Point toScreen(LatLng ll) {
        double ws = worldSize(density, cam.zoom);
        double dx = (ll.longitude - cam.target.longitude) / 360.0 * ws;
        if (dx > ws / 2) dx -= ws;
        if (dx < -ws / 2) dx += ws;
        double dy = (mercatorY(ll.latitude) - mercatorY(cam.target.latitude)) * ws;
        double b = Math.toRadians(cam.bearing), c = Math.cos(b), s = Math.sin(b);
        return new Point((int) Math.round(cx() + dx * c + dy * s), (int) Math.round(cy() - dx * s + dy * c));
    }

    /** {latitude, longitude not wrapped to ±180} under a screen point. */
    private double[] at(double px, double py, double zoom, LatLng target) {
        double ws = worldSize(density, zoom);
        double sx = px - cx(), sy = py - cy();
        double b = Math.toRadians(cam.bearing), c = Math.cos(b), s = Math.sin(b);
        double dx = sx * c - sy * s, dy = sx * s + sy * c;
        double y = Math.max(0, Math.min(1, mercatorY(target.latitude) + dy / ws));
        return new double[] {latitude(y), target.longitude + dx / ws * 360.0};
    }

    LatLng fromScreen(double px, double py) {
        double[] a = at(px, py, cam.zoom, cam.target);
        return new LatLng(a[0], a[1]);
    }

    /** The padded area of the view, as the real map reports it. */
    VisibleRegion visibleRegion() {
        double l = pad[0], t = pad[1], r = w - pad[2], b = h - pad[3];
        double[][] c = {at(l, b, cam.zoom, cam.target), at(r, b, cam.zoom, cam.target),
                at(l, t, cam.zoom, cam.target), at(r, t, cam.zoom, cam.target)};
        double minLat = 90, maxLat = -90, minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
        for (double[] p : c) {
            minLat = Math.min(minLat, p[0]);
            maxLat = Math.max(maxLat, p[0]);
            minLng = Math.min(minLng, p[1]);
            maxLng = Math.max(maxLng, p[1]);
        }
        if (maxLng - minLng >= 360) {
            minLng = -180;
            maxLng = 179.9999999;
        }
        LatLngBounds bounds = new LatLngBounds(new LatLng(minLat, minLng), new LatLng(maxLat, maxLng));
        return new VisibleRegion(new LatLng(c[0][0], c[0][1]), new LatLng(c[1][0], c[1][1]),
                new LatLng(c[2][0], c[2][1]), new LatLng(c[3][0], c[3][1]), bounds);
    }

    /** newLatLngBounds: the camera that shows the bounds inside the padded view (or a boxW×boxH box). */
    CameraPosition fit(LatLngBounds bounds, int padding, int boxW, int boxH) {
        double aw = (boxW > 0 ? boxW : w - pad[0] - pad[2]) - 2.0 * padding;
        double ah = (boxH > 0 ? boxH : h - pad[1] - pad[3]) - 2.0 * padding;
        if (aw <= 0 || ah <= 0) {
            throw new IllegalStateException(
                    "Error using newLatLngBounds(LatLngBounds, int): View size is too small after padding is applied.");
        }
        double span = bounds.northeast.longitude - bounds.southwest.longitude;
        if (span < 0) span += 360;
        double ySw = mercatorY(bounds.southwest.latitude), yNe = mercatorY(bounds.northeast.latitude);
        double base = worldSize(density, 0);
        double zx = span > 0 ? log2(aw / (base * span / 360.0)) : Double.MAX_VALUE;
        double zy = ySw > yNe ? log2(ah / (base * (ySw - yNe))) : Double.MAX_VALUE;
        double zoom = Math.min(zx, zy);
        LatLng center = new LatLng(latitude((ySw + yNe) / 2), bounds.southwest.longitude + span / 2);
        return new CameraPosition(center, (float) Math.min(zoom, 30), 0, 0);
    }

    CameraPosition scrollBy(float x, float y) {
        return new CameraPosition(fromScreen(cx() + x, cy() + y), cam.zoom, cam.tilt, cam.bearing);
    }

    /** zoomBy with a focus point: the lat/lng under the focus stays under it. */
    CameraPosition zoomAround(float amount, int fx, int fy) {
        LatLng focus = fromScreen(fx, fy);
        double zoom = cam.zoom + amount;
        double[] off = at(fx, fy, zoom, new LatLng(0, 0)); // what the focus offset means at the new zoom
        double ws = worldSize(density, zoom);
        double dyWorld = (mercatorY(off[0]) - 0.5) * ws;
        double y = Math.max(0, Math.min(1, mercatorY(focus.latitude) - dyWorld / ws));
        return new CameraPosition(new LatLng(latitude(y), focus.longitude - off[1]), (float) zoom, cam.tilt, cam.bearing);
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}
