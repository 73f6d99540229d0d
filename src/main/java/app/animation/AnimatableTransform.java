/*
 * Holds nine transform properties (anchor, position, scale, rotation, skew, skew angle, opacity,
 * start opacity and end opacity) that are fixed when the object is built and read back through
 * getters. createAnimation hands the whole object to TransformKeyframeAnimation, which reads these
 * properties from it. toContent produces no drawing content. An instance made with the no-argument
 * constructor carries no properties at all.
 */
package app.animation;

import android.graphics.PointF;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.animation.content.Content;
import com.airbnb.lottie.animation.keyframe.TransformKeyframeAnimation;
import com.airbnb.lottie.model.animatable.AnimatablePathValue;
import com.airbnb.lottie.model.animatable.AnimatableScaleValue;
import com.airbnb.lottie.model.animatable.AnimatableValue;
import com.airbnb.lottie.model.content.ContentModel;
import com.airbnb.lottie.model.layer.BaseLayer;

import app.animation.b_2;
import app.animation.d_2;

public class AnimatableTransform implements ContentModel {
    /**
     * All nine fields are final and set only by the constructor, and there are no setters, so an
     * instance never changes after it is built.
     */
    private final AnimatablePathValue anchor;
    private final AnimatableValue<PointF, PointF> position;
    private final AnimatableScaleValue scale;
    private final b_2 rotation;
    private final d_2 skew;
    private final b_2 skewAngle;
    private final b_2 opacity;
    private final b_2 startOpacity;
    private final b_2 endOpacity;

    /**
     * Passes null for every property, so every getter on such an instance returns null.
     */
    public AnimatableTransform() {
        this(null, null, null, null, null, null, null, null, null);
    }

    /**
     * Each argument is stored exactly as given, with no null checks, so any single property may be
     * null and callers of the getters must allow for that.
     */
    public AnimatableTransform(AnimatablePathValue anchor, AnimatableValue<PointF, PointF> position,
            AnimatableScaleValue scale, b_2 rotation,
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
    public TransformKeyframeAnimation createAnimation() {
        // Each call builds a new TransformKeyframeAnimation from this transform.
        return new TransformKeyframeAnimation(this);
    }

    public AnimatablePathValue getAnchor() {
        return anchor;
    }

    public b_2 getOpacity() {
        return opacity;
    }

    public d_2 getSkew() {
        return skew;
    }

    public AnimatableValue<PointF, PointF> getPosition() {
        return position;
    }

    public b_2 getRotation() {
        return rotation;
    }

    public AnimatableScaleValue getScale() {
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
    public Content toContent(LottieDrawable drawable, LottieComposition composition, BaseLayer layer) {
        // Always returns null, whatever drawable, composition and layer are passed.
        return null;
    }
}
