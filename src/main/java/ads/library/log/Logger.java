package ads.library.log;

import android.util.Log;

/**
 * One debug line per call, under the library's tag.
 */
public class Logger {
    private static final String TAG = "AdsLibrary";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
