/*
 * Reads a dimension resource as its raw float, following resource references, so unitless factors
 * can be stored as dimension values.
 */
package app.config;

import android.content.Context;
import android.util.TypedValue;

import androidx.annotation.DimenRes;

public class DimensionUtil {

    public static float getDimensionFactor(Context context, @DimenRes int resId) {
        TypedValue typedValue = new TypedValue();
        context.getResources().getValue(resId, typedValue, true);
        return typedValue.getFloat();
    }
}
