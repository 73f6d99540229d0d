/*
 * Loads a drawable resource by id, trying AppCompatResources first and falling back to
 * ResourcesCompat. Both public getDrawable overloads go through loadDrawable. The first resolves
 * the id in the same context with an optional theme. The second looks it up in a separate target
 * context with no explicit theme. A static flag shared by all callers turns the AppCompat path off
 * for the rest of the process once its classes are found to be missing.
 */
package app.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import androidx.appcompat.content.res.AppCompatResources;

public final class DrawableLoader {
    /**
     * Volatile so that a switch to false made on one thread is seen by later loads on other
     * threads; nothing here sets it back to true.
     */
    private static volatile boolean useAppCompat = true;

    public static Drawable getDrawable(Context context, @DrawableRes int resId,
                                       @Nullable Resources.Theme theme) {
        return loadDrawable(context, context, resId, theme);
    }

    public static Drawable getDrawable(Context context, Context target, @DrawableRes int resId) {
        return loadDrawable(context, target, resId, null);
    }

    private static Drawable loadDrawable(Context context, Context target, @DrawableRes int resId,
                                         @Nullable Resources.Theme theme) {
        try {
            if (useAppCompat) {
                // A given theme is applied by wrapping target in a ContextThemeWrapper, so theme
                // attributes inside the drawable resolve against that theme.
                return loadAppCompatDrawable(target, resId, theme);
            }
        } catch (NoClassDefFoundError e1) {
            // AppCompat is not available; use the framework lookup from now on.
            useAppCompat = false;
        } catch (IllegalStateException e) {
            // Package names decide the case: when target belongs to another package, the drawable
            // is fetched through ContextCompat with target's resources and target's own theme.
            if (context.getPackageName().equals(target.getPackageName())) {
                // Rethrow if this is the app's context.
                throw e;
            }
            return ContextCompat.getDrawable(target, resId);
        } catch (Resources.NotFoundException e2) {
            // Fall back to the framework lookup below.
        }
        // Reached when AppCompat is disabled or has thrown NoClassDefFoundError or
        // NotFoundException; with no theme passed, target's own theme is used.
        return loadFrameworkDrawable(target, resId,
                theme == null ? target.getTheme() : theme);
    }

    private static Drawable loadFrameworkDrawable(@NonNull Context context, @DrawableRes int resId,
                                                  @Nullable Resources.Theme theme) {
        return ResourcesCompat.getDrawable(context.getResources(), resId, theme);
    }

    private static Drawable loadAppCompatDrawable(@NonNull Context context, @DrawableRes int resId,
                                                  @Nullable Resources.Theme theme) {
        return AppCompatResources.getDrawable(theme != null ? new ContextThemeWrapper(context, theme) : context, resId);
    }
}
