/*
 * Wraps a list of gradient-color keyframes as an animatable value. Before the superclass stores
 * the list, the constructor rewrites in place each keyframe whose start and end gradients have
 * different numbers of positions. After the rewrite, both sides of such a keyframe use the sorted,
 * duplicate-free union of their positions. createAnimation then builds a
 * GradientColorKeyframeAnimation over the rewritten list. Because entries are replaced with
 * List.set, the list passed in must be modifiable.
 */
package app.animation;

import java.util.Arrays;
import java.util.List;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.GradientColorKeyframeAnimation;
import com.airbnb.lottie.model.animatable.BaseAnimatableValue;
import com.airbnb.lottie.model.content.GradientColor;
import com.airbnb.lottie.value.Keyframe;

/**
 * Keyframes whose start and end gradient colors are given one shared, merged point array before the
 * superclass receives them.
 */
public class ShapeKeyframes extends BaseAnimatableValue<GradientColor, GradientColor> {
    public ShapeKeyframes(List<Keyframe<GradientColor>> keyframes) {
        super(splitAllKeyframes(keyframes));
    }

    /**
     * Gives the start and end values of a keyframe the same merged points when their point counts differ.
     */
    private static Keyframe<GradientColor> splitKeyframe(Keyframe<GradientColor> keyframe) {
        GradientColor startColor = keyframe.startValue;
        GradientColor endColor = keyframe.endValue;

        // A keyframe missing either value has nothing to pair up, so it is returned as it is.
        if (startColor == null || endColor == null) {
            return keyframe;
        }

        // Only the lengths are compared, so arrays of equal length but different positions are
        // left untouched. Example: start [0, 0.5, 1] and end [0, 1] merge to [0, 0.5, 1], and both
        // values and the keyframe are replaced with copies that use it.
        if (startColor.getPositions().length != endColor.getPositions().length) {
            float[] points = mergeSortedUnique(startColor.getPositions(), endColor.getPositions());
            startColor = startColor.copyWithPositions(points);
            endColor = endColor.copyWithPositions(points);
            keyframe = keyframe.copyWith(startColor, endColor);
        }

        return keyframe;
    }

    private static List<Keyframe<GradientColor>> splitAllKeyframes(List<Keyframe<GradientColor>> keyframes) {
        // Each entry is replaced in the same list, which is then returned, so the caller's list
        // object is the one the superclass receives.
        for (int index = 0; index < keyframes.size(); index++) {
            keyframes.set(index, splitKeyframe(keyframes.get(index)));
        }

        return keyframes;
    }

    /**
     * First, merge the two arrays and sort them, then remove duplicates.
     */
    static float[] mergeSortedUnique(float[] points1, float[] points2) {
        // Trace: [0, 0.5, 1] plus [0, 1] concatenates to [0, 0.5, 1, 0, 1], which sorts to [0, 0,
        // 0.5, 1, 1]. The loop keeps 0, 0.5 and 1, leaving lastUniqueIndex at 3, so the result is
        // [0, 0.5, 1]. Two empty inputs give an empty array.
        int totalLength = points1.length + points2.length;
        float[] mergedValues = new float[totalLength];
        System.arraycopy(points1, 0, mergedValues, 0, points1.length);
        System.arraycopy(points2, 0, mergedValues, points1.length, points2.length);
        Arrays.sort(mergedValues);

        // Starting from NaN makes the first comparison always unequal, so the first sorted value
        // is always kept. Any NaN input is never equal to anything, so NaN values are never
        // collapsed.
        float lastUnique = Float.NaN;
        int lastUniqueIndex = 0;

        for (int pointIndex = 0; pointIndex < totalLength; pointIndex++) {
            float point = mergedValues[pointIndex];

            if (point != lastUnique) {
                // Compacting in place is possible because the write index never passes the read
                // index.
                mergedValues[lastUniqueIndex++] = point;
                lastUnique = mergedValues[pointIndex];
            }
        }

        return Arrays.copyOfRange(mergedValues, 0, lastUniqueIndex);
    }

    @Override
    public BaseKeyframeAnimation<GradientColor, GradientColor> createAnimation() {
        // keyframes is the superclass's copy of the list after the splitting done in the
        // constructor.
        return new GradientColorKeyframeAnimation(keyframes);
    }
}
