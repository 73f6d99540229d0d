// Stand-in for the PanoramaGL library (not served by any registry): the panorama's camera,
// returned by SphericalPanorama.getCamera(). Plain Java: it keeps the values the calls set;
// nothing is drawn.
package panorama;

public class PanoramaCamera {
    private float minFov = 30f, maxFov = 90f;
    private float yaw, pitch, zoomFactor;
    private boolean animated;

    /**
     * Sets the field-of-view range in degrees (the app passes 15, 45).
     * The smaller value is the minimum whichever order they come in.
     */
    public void setFovRange(float minFov, float maxFov) {
        this.minFov = Math.min(minFov, maxFov);
        this.maxFov = Math.max(minFov, maxFov);
    }

    /**
     * Looks at {@code yaw} (horizontal, degrees), {@code pitch} (vertical, degrees, clamped to
     * -90..90) with a zoom factor in 0..1 (0 = widest fov, 1 = narrowest); {@code animated} is
     * only recorded.
     */
    public void lookAt(float yaw, float pitch, float zoomFactor, boolean animated) {
        this.yaw = yaw;
        this.pitch = Math.max(-90f, Math.min(90f, pitch));
        this.zoomFactor = Math.max(0f, Math.min(1f, zoomFactor));
        this.animated = animated;
    }

    public float getMinFov() { return minFov; }
    public float getMaxFov() { return maxFov; }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    public float getZoomFactor() { return zoomFactor; }
    public boolean isAnimated() { return animated; }

    /** The fov the zoom factor gives within the range. */
    public float getFov() { return maxFov - zoomFactor * (maxFov - minFov); }
}
