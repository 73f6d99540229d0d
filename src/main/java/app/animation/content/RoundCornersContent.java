/*
 * Rounds the sharp corners of a shape into short cubic arcs whose size follows an animated radius.
 * roundCorners asks rebuildShape for an output shape with the right number of curves, reusing
 * cachedShape when the count matches. It then walks the input curves once: smooth points are
 * copied, and each sharp corner is replaced by two cut points on its edges, joined by an arc.
 * floorMod wraps neighbour indices around the curve list, and radius changes only trigger a
 * redraw, so the next call sees the new value.
 */
package app.animation.content;

import android.graphics.PointF;

import com.airbnb.lottie.LottieDrawable;

import java.util.ArrayList;
import java.util.List;

import app.animation.curve.CubicCurve;
import app.animation.keyframe.KeyframeAnimation;
import app.animation.layer.BaseLayer;
import app.animation.model.RoundedCorners;
import app.animation.model.ShapeData;

/**
 * This implements round corners in shapes by adding extra control points to them.
 */
public class RoundCornersContent implements Content, KeyframeAnimation.AnimationListener {

    private final String name;
    private final LottieDrawable drawable;
    private final KeyframeAnimation<Float, Float> radius;

    /**
     * Reused while its curve count stays the same, so each call overwrites the last result; a
     * returned shape must be used before roundCorners is called again.
     */
    private ShapeData cachedShape;

    public RoundCornersContent(LottieDrawable drawable, BaseLayer layer,
                               RoundedCorners roundedCorner) {
        this.name = roundedCorner.getName();
        this.drawable = drawable;
        this.radius = roundedCorner.getCornerRadius().createAnimation();
        layer.addAnimation(this.radius);
        this.radius.addUpdateListener(this);
    }

    @Override
    public void onValueChanged() {
        drawable.invalidateSelf();
    }

    @Override
    public void setContents(List<Buffer> newContents,
                            List<Buffer> contentsAfter) {
    }

    public KeyframeAnimation<Float, Float> getRadius() {
        return radius;
    }

    @Override
    public ShapeData roundCorners(ShapeData input) {
        List<CubicCurve> vertices = input.getCurves();
        // With two or fewer curves, or with a zero radius below, the input itself is returned.
        if (vertices.size() <= 2) {
            return input;
        }

        float cornerRadius = radius.getValue();
        if (cornerRadius == 0f) {
            return input;
        }

        ShapeData shape = rebuildShape(input);
        shape.setInitialPoint(input.getInitialPoint().x, input.getInitialPoint().y);
        List<CubicCurve> newVertices = shape.getCurves();

        boolean closed = input.isClosed();
        int newVertexIndex = 0;
        for (int i = 0; i < vertices.size(); i++) {
            CubicCurve currentV = vertices.get(i);
            CubicCurve previousV = vertices.get(floorMod(i - 1, vertices.size()));
            CubicCurve previousPreviousV =
                    vertices.get(floorMod(i - 2, vertices.size()));

            // A curve's first control point leaves the previous vertex and its second enters its
            // own vertex. The corner tested is therefore previousV's vertex, with previousV's
            // second control point coming in and currentV's first going out. The first curve of an
            // open path has no predecessor, so the initial point is used for both.
            PointF currentInPoint = i == 0 && !closed ? input.getInitialPoint() : previousV.getControlPoint2();
            PointF previousOutPoint =
                    i == 0 && !closed ? input.getInitialPoint() : previousV.getVertex();
            PointF previousPreviousOutPoint = previousPreviousV.getVertex();
            PointF currentVertex = currentV.getControlPoint1();
            PointF currentOutPoint = currentV.getVertex();

            // A corner is sharp when both control points sit exactly on the vertex; on an open
            // path the first and last indices are never rounded. rebuildShape applies the same
            // test to size the output, so the two must change together or the indices below run
            // past the list.
            boolean allPointsEqual =
                    currentInPoint.equals(previousOutPoint) &&
                            currentVertex.equals(previousOutPoint) &&
                            !(!input.isClosed() && (i == 0 || i == vertices.size() - 1));

            if (allPointsEqual) {
                float previousXDelta = previousOutPoint.x - previousPreviousOutPoint.x;
                float previousYDelta = previousOutPoint.y - previousPreviousOutPoint.y;

                float currentXDelta = currentOutPoint.x - previousOutPoint.x;
                float currentYDelta = currentOutPoint.y - previousOutPoint.y;

                float distancePrevious =
                        (float) Math.hypot(previousXDelta, previousYDelta);
                float distanceCurrent = (float) Math.hypot(currentXDelta, currentYDelta);

                // Each cut sits cornerRadius along its edge, capped at half the edge so cuts from
                // both ends of one edge cannot cross. Radius 10 on a 100-long edge gives 0.1, a
                // cut 10 units from the corner. On a 15-long edge, 0.67 is capped to 0.5, a cut
                // 7.5 units away.
                float stretchingFactorPrevious = Math.min(cornerRadius / distancePrevious, 0.5f);
                float stretchingFactorCurrent = Math.min(cornerRadius / distanceCurrent, 0.5f);

                float newPreviousOutX = previousOutPoint.x +
                        (previousPreviousOutPoint.x - previousOutPoint.x) * stretchingFactorPrevious;
                float newPreviousOutY = previousOutPoint.y +
                        (previousPreviousOutPoint.y - previousOutPoint.y) * stretchingFactorPrevious;
                float newVertexX = previousOutPoint.x +
                        (currentOutPoint.x - previousOutPoint.x) * stretchingFactorCurrent;
                float newVertexY = previousOutPoint.y +
                        (currentOutPoint.y - previousOutPoint.y) * stretchingFactorCurrent;

                // Both arc control points lie this fraction of the way from their cut point toward
                // the corner, pulling the arc toward the old vertex.
                float cubicRatio = .5519f;
                float newPreviousInX = newPreviousOutX -
                        (newPreviousOutX - previousOutPoint.x) * cubicRatio;
                float newPreviousInY = newPreviousOutY -
                        (newPreviousOutY - previousOutPoint.y) * cubicRatio;
                float newInX = newVertexX -
                        (newVertexX - previousOutPoint.x) * cubicRatio;
                float newInY = newVertexY -
                        (newVertexY - previousOutPoint.y) * cubicRatio;

                CubicCurve newPreviousV = newVertices.get(floorMod(newVertexIndex - 1, newVertices.size()));
                CubicCurve newV = newVertices.get(newVertexIndex);
                // The preceding output curve now ends at the first cut, with its incoming control
                // point on that cut so the edge stays straight.
                newPreviousV.setControlPoint2(newPreviousOutX, newPreviousOutY);
                newPreviousV.setVertex(newPreviousOutX, newPreviousOutY);
                if (i == 0) {
                    shape.setInitialPoint(newPreviousOutX, newPreviousOutY);
                }
                // newV becomes the arc from the first cut to the second, and the next output curve
                // starts at the second cut, using the two slots rebuildShape counted for this
                // corner.
                newV.setControlPoint1(newPreviousInX, newPreviousInY);
                newVertexIndex++;
                CubicCurve newV2 = newVertices.get(newVertexIndex);
                newV.setControlPoint2(newInX, newInY);
                newV.setVertex(newVertexX, newVertexY);
                newV2.setControlPoint1(newVertexX, newVertexY);
                newVertexIndex++;
            } else {
                // Smooth corner: control points and vertex are copied as they are. newV's second
                // control point and vertex are written by the next step, and those of the last
                // output curve by the i == 0 step through the wrap.
                CubicCurve newPreviousV = newVertices.get(floorMod(newVertexIndex - 1, newVertices.size()));
                CubicCurve newV = newVertices.get(newVertexIndex);
                newPreviousV.setControlPoint2(previousV.getControlPoint2().x, previousV.getControlPoint2().y);
                newPreviousV.setVertex(previousV.getVertex().x, previousV.getVertex().y);
                newV.setControlPoint1(currentV.getControlPoint1().x, currentV.getControlPoint1().y);
                newVertexIndex++;
            }
        }

        return shape;
    }

    // Integer division rounded towards negative infinity
    private static int floorDiv(int x, int y) {
        int r = x / y;
        // Java division truncates toward zero (-1 / 5 is 0), so when the signs differ and a
        // remainder exists the result steps down to -1.
        if ((x ^ y) < 0 && (r * y != x)) {
            r--;
        }
        return r;
    }

    // Remainder with the sign of the divisor
    private static int floorMod(int x, int y) {
        // floorMod(-1, 5) = -1 - (-1 * 5) = 4, so index -1 wraps to the last of five curves.
        return x - floorDiv(x, y) * y;
    }

    /**
     * Rebuilds a shape so that it has a size that is compatible with
     * the input shape with rounded corners.
     * If an existing, already generated shape is available, it will be reused
     */
    private ShapeData rebuildShape(ShapeData shape) {
        List<CubicCurve> inVertices = shape.getCurves();
        boolean closed = shape.isClosed();

        int newVertexSize = 0;
        // For example, a closed square with four sharp corners needs eight curves.
        for (int i = inVertices.size() - 1; i >= 0; i--) {
            CubicCurve currentV = inVertices.get(i);
            CubicCurve previousV = inVertices.get(floorMod(i - 1, inVertices.size()));

            PointF currentInPoint = i == 0 && !closed ? shape.getInitialPoint() : previousV.getControlPoint2();
            PointF previousOutPoint =
                    i == 0 && !closed ? shape.getInitialPoint() : previousV.getVertex();
            PointF currentVertex = currentV.getControlPoint1();

            boolean allPointsEqual =
                    currentInPoint.equals(previousOutPoint) &&
                            currentVertex.equals(previousOutPoint) &&
                            !(!shape.isClosed() && (i == 0 || i == inVertices.size() - 1));

            if (allPointsEqual) {
                // a rounded corner needs two vertices
                newVertexSize += 2;
            } else {
                newVertexSize++;
            }
        }

        if (cachedShape == null || cachedShape.getCurves().size() != newVertexSize) {
            List<CubicCurve> vertices = new ArrayList<>(newVertexSize);
            for (int i = 0; i < newVertexSize; i++) {
                vertices.add(new CubicCurve());
            }
            cachedShape = new ShapeData(new PointF(0, 0), false, vertices);
        }
        // Set on every call because a reused shape may last have served an input with a different
        // closed flag.
        cachedShape.setClosed(closed);

        return cachedShape;
    }
}
