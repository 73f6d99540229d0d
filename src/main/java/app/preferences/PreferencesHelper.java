/*
 * A base for preference stores. A subclass must call init with a Context before any get, put or
 * remove, since these all go through the preferences field that init sets. Writes use apply, so
 * the in-memory values change at once and reach disk in the background. Only the boolean pair is
 * public; the rest are for subclasses.
 */
package app.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Typed access to the app's SharedPreferences file (named after the package, as the other
 * preference stores of the app).
 */
public class PreferencesHelper {
    protected SharedPreferences preferences;

    protected void init(Context context) {
        // The file name comes from the package, so calling init again binds to the same file.
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    protected void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    protected long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    protected void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    protected int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    protected void putFloat(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    protected float getFloat(String key, float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }

    /**
     * A null value removes the key, as SharedPreferences.Editor does for putString.
     */
    protected void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    protected String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    protected void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    /** The integers of a joined list such as "3;1;2"; empty parts are skipped. */
    protected static Integer[] split(String joined, String separator) {
        List<Integer> values = new ArrayList<>();
        // separator is a regular expression for String.split, and split drops trailing empty
        // parts. Leading or doubled empty parts are skipped by the check below, so ";3;;1" gives
        // [3, 1] and an empty string gives an empty array.
        for (String part : joined.split(separator)) {
            if (!part.isEmpty()) {
                // A part that is not an integer throws NumberFormatException, so that one entry
                // fails the whole list.
                values.add(Integer.parseInt(part));
            }
        }
        return values.toArray(new Integer[0]);
    }
}
