/*
 * Supplies the Android Path for one animated shape and caches it until the shape animation or a
 * simultaneous trim path reports a change. setContents receives the contents before this one. It
 * sends simultaneous trim paths to a CompoundTrimPath and hands other Content items to the shape
 * animation as modifiers. getPath then copies the animated path, sets even-odd filling and applies
 * the trims.
 */
package app.animation.content;

import android.graphics.Path;

import com.airbnb.lottie.LottieDrawable;

import java.util.ArrayList;
import java.util.List;

import app.animation.keyframe.KeyframeAnimation;
import app.animation.keyframe.ShapeKeyframeAnimation;
import app.animation.layer.BaseLayer;
import app.animation.model.ShapePath;
import app.animation.model.ShapeTrimPath;

public class ShapePathContent implements ShapeContent, KeyframeAnimation.AnimationListener {

    private final String name;
    private final boolean hidden;
    private final LottieDrawable drawable;
    private final ShapeKeyframeAnimation shapeAnimation;

    private final Path path = new Path();
    private final CompoundTrimPath trimPathsHelper = new CompoundTrimPath();

    /**
     * Cleared on every change; getPath rebuilds path only while this is false.
     */
    private boolean pathValid;

    public ShapePathContent(LottieDrawable drawable, BaseLayer layer, ShapePath shape) {
        this.name = shape.getName();
        this.hidden = shape.isHidden();
        this.drawable = drawable;
        shapeAnimation = shape.getShape().createAnimation();
        layer.addAnimation(shapeAnimation);
        shapeAnimation.addUpdateListener(this);
    }

    @Override
    public void onValueChanged() {
        invalidatePath();
    }

    @Override
    public void setContents(List<Buffer> contentsBefore, List<Buffer> contentsAfter) {
        List<Content> shapeModifiers = null;
        for (int i = 0; i < contentsBefore.size(); i++) {
            Buffer c = contentsBefore.get(i);
            if (c instanceof TrimPathContent
                    && ((TrimPathContent) c).getType() == ShapeTrimPath.Type.SIMULTANEOUSLY) {
                TrimPathContent t = (TrimPathContent) c;
                trimPathsHelper.addTrimPath(t);
                // Listening lets trim changes reach onValueChanged and invalidate the cached path.
                t.addListener(this);
            } else if (c instanceof Content) {
                if (shapeModifiers == null) {
                    shapeModifiers = new ArrayList<>();
                }
                shapeModifiers.add((Content) c);
            }
        }
        // Receives null when no modifiers were found.
        shapeAnimation.setShapeModifiers(shapeModifiers);
    }

    private void invalidatePath() {
        pathValid = false;
        drawable.invalidateSelf();
    }

    @Override
    public Path getPath() {

        if (pathValid) {
            return path;
        }

        path.reset();

        if (hidden) {
            pathValid = true;
            return path;
        }

        Path findPath = shapeAnimation.getValue();

        if (findPath == null) {
            // pathValid stays false here, so the next call asks the animation again; the returned
            // path is empty after the reset.
            return path;
        }

        path.set(findPath);
        path.setFillType(Path.FillType.EVEN_ODD);
        trimPathsHelper.apply(path);
        pathValid = true;
        return path;
    }
}
