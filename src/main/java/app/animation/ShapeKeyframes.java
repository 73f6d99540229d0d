package app.animation;

import java.util.Arrays;
import java.util.List;

import app.animation.n_2;
import b1.d_2;
import h1.a_2;

/**
 * Keyframes whose start and end d_2 values are given one shared, merged point array before the
 * superclass receives them.
 */
public class ShapeKeyframes extends n_2<d_2, d_2> {
    public ShapeKeyframes(List<a_2<d_2>> keyframes) {
        // The incoming list is rewritten in place, so the caller's list ends up holding the merged
        // keyframes.
        super(splitAllKeyframes(keyframes));
    }

    /**
     * Gives the start and end values of a keyframe the same merged points when their point counts differ.
     */
    private static a_2<d_2> splitKeyframe(a_2<d_2> keyframe) {
        d_2 startShape = keyframe.b;
        d_2 endShape = keyframe.c;

        // A keyframe missing either end value is passed through unchanged.
        if (startShape == null || endShape == null) {
            return keyframe;
        }

        // Only differing counts trigger the merge; equal counts keep their own arrays even if the
        // values differ.
        if (startShape.d().length != endShape.d().length) {
            float[] points = mergeSortedUnique(startShape.d(), endShape.d());
            startShape = startShape.a(points);
            endShape = endShape.a(points);
            keyframe = keyframe.b(startShape, endShape);
        }

        return keyframe;
    }

    private static List<a_2<d_2>> splitAllKeyframes(List<a_2<d_2>> keyframes) {
        for (int index = 0; index < keyframes.size(); index++) {
            keyframes.set(index, splitKeyframe(keyframes.get(index)));
        }

        return keyframes;
    }

    /**
     * First, merge the two arrays and sort them, then remove duplicates.
     */
    static float[] mergeSortedUnique(float[] points1, float[] points2) {
        // Example: {0, 0.5} and {0.5, 1} sort to {0, 0.5, 0.5, 1} and compact to {0, 0.5, 1}.
        int totalLength = points1.length + points2.length;
        float[] mergedValues = new float[totalLength];
        System.arraycopy(points1, 0, mergedValues, 0, points1.length);
        System.arraycopy(points2, 0, mergedValues, points1.length, points2.length);
        Arrays.sort(mergedValues);

        // NaN never equals any float, so the first element is always kept.
        float lastUnique = Float.NaN;
        int lastUniqueIndex = 0;

        for (int pointIndex = 0; pointIndex < totalLength; pointIndex++) {
            float point = mergedValues[pointIndex];

            if (point != lastUnique) {
                // Compacts in place; lastUniqueIndex never passes pointIndex, so no unread value
                // is overwritten.
                mergedValues[lastUniqueIndex++] = point;
                lastUnique = mergedValues[pointIndex];
            }
        }

        return Arrays.copyOfRange(mergedValues, 0, lastUniqueIndex);
    }

    @Override
    public x0.a_2<d_2, d_2> a() {
        return new x0.e_2(a);
    }
}
