package app.animation;

import android.graphics.PointF;

import app.animation.b_2;
import app.animation.d_2;
import app.animation.e_2;
import app.animation.g_2;
import app.animation.m_2;
import x0.p_2;

/**
 * Holds the animatable parts of a layer transform. Any part may be null, and the no-argument
 * constructor leaves every part null.
 */
public class AnimatableTransform implements b1.c_2 {
    private final e_2 anchor;
    private final m_2<PointF, PointF> position;
    private final g_2 scale;
    private final b_2 rotation;
    private final d_2 skew;
    private final b_2 skewAngle;
    private final b_2 opacity;
    private final b_2 startOpacity;
    private final b_2 endOpacity;

    public AnimatableTransform() {
        this(null, null, null, null, null, null, null, null, null);
    }

    public AnimatableTransform(e_2 anchor, m_2<PointF, PointF> position, g_2 scale, b_2 rotation,
            d_2 skew, b_2 skewAngle, b_2 opacity, b_2 startOpacity, b_2 endOpacity) {
        this.anchor = anchor;
        this.position = position;
        this.scale = scale;
        this.rotation = rotation;
        this.skew = skew;
        this.skewAngle = skewAngle;
        this.opacity = opacity;
        this.startOpacity = startOpacity;
        this.endOpacity = endOpacity;
    }

    /**
     * Creates the animation of this transform.
     */
    public p_2 createAnimation() {
        // Each call builds a new p_2 from this transform.
        return new p_2(this);
    }

    public e_2 getAnchor() {
        return anchor;
    }

    public b_2 getOpacity() {
        return opacity;
    }

    public d_2 getSkew() {
        return skew;
    }

    public m_2<PointF, PointF> getPosition() {
        return position;
    }

    public b_2 getRotation() {
        return rotation;
    }

    public g_2 getScale() {
        return scale;
    }

    public b_2 getStartOpacity() {
        return startOpacity;
    }

    public b_2 getEndOpacity() {
        return endOpacity;
    }

    public b_2 getSkewAngle() {
        return skewAngle;
    }

    @Override
    public w0.c_2 a(com.airbnb.lottie.n_2 lottieDrawable, u0.h_2 layer, c1.b_2 layerModel) {
        // Always returns null, whatever drawable, layer and layer model are passed.
        return null;
    }
}
