/*
 * Draws a shape filled with an animated solid color, using the stroke-style drawing in
 * BaseLayerContent. The constructor passes the model's cap, join, miter limit, opacity, width and
 * dash settings to the base class and registers a color animation with the layer. draw copies the
 * current color, and any color filter, into the shared paint before delegating. addValueCallback
 * lets callers replace the color or attach a color filter at runtime.
 */
package app.animation.content;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;

import com.airbnb.lottie.LottieDrawable;

import app.animation.keyframe.ColorKeyframeAnimation;
import app.animation.keyframe.KeyframeAnimation;
import app.animation.keyframe.ValueCallbackKeyframeAnimation;
import app.animation.layer.BaseLayer;
import app.animation.model.ShapeStroke;
import app.animation.property.AnimationProperty;
import app.animation.value.ValueCallback;

public class FillContent extends BaseLayerContent {
    private final BaseLayer layer;
    private final boolean hidden;

    private final String name;

    /**
     * Created from the model's color; draw casts it to ColorKeyframeAnimation, so createAnimation
     * must return that type or draw throws ClassCastException.
     */
    private final KeyframeAnimation<Integer, Integer> colorAnimation;
    /**
     * Null until a COLOR_FILTER callback is set; while it is null, draw leaves the paint's color
     * filter as it is.
     */
    private KeyframeAnimation<ColorFilter, ColorFilter> colorFilterAnimation;

    public FillContent(LottieDrawable drawable, BaseLayer layer, ShapeStroke fill) {
        super(drawable,layer,fill.getCapType().toPaintCap(),fill.getJoinType().toPaintJoin(),fill.getMiterLimit(),fill.getOpacity(),fill.getWidth(),fill.getLineDashPattern(),fill.getDashOffset());
        this.layer=layer;
        name=fill.getName();
        hidden=fill.isHidden();
        colorAnimation=fill.getColor().createAnimation();
        colorAnimation.addUpdateListener(this);
        layer.addAnimation(colorAnimation);
    }

    @Override
    public <T> void addValueCallback(T property, ValueCallback<T> callback) {
        super.addValueCallback(property, callback);
        if (property == AnimationProperty.COLOR) {
            colorAnimation.setValueCallback((ValueCallback<Integer>) callback);
        } else if (property == AnimationProperty.COLOR_FILTER) {
            // The old filter animation is detached from the layer first, so replacing a callback
            // never leaves two filter animations registered.
            if (colorFilterAnimation != null) {
                layer.removeAnimation(colorFilterAnimation);
            }

            if (callback == null) {
                colorFilterAnimation = null;
            } else {
                colorFilterAnimation = new ValueCallbackKeyframeAnimation<>((ValueCallback<ColorFilter>) callback);
                colorFilterAnimation.addUpdateListener(this);
                layer.addAnimation(colorFilterAnimation);
            }
        }
    }

    @Override
    public void draw(Canvas canvas, Matrix parentMatrix, int parentAlpha) {
        if (hidden) {
            return;
        }

        // Set on every draw because the color can change from frame to frame and the paint belongs
        // to the base class.
        this.paint.setColor(((ColorKeyframeAnimation) colorAnimation).getIntValue());
        if (colorFilterAnimation != null) {
            this.paint.setColorFilter(colorFilterAnimation.getValue());
        }

        super.draw(canvas, parentMatrix, parentAlpha);
    }

    @Override
    public String getName() {
        return name;
    }


}
