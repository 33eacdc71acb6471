/*
 * Static int getter and setter for a private SharedPreferences file named by the caller.
 */
package ads.library.util;

import android.content.Context;

/**
 * Reads and writes values of a named SharedPreferences file.
 */
public class Preferences {
    public static int getInt(Context context, String name, String key, int defaultValue) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String name, String key, int value) {
        // commit writes synchronously before returning.
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }
}
