package ads.library.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts delayed work on a given handler, or on the main looper.
 */
public class Scheduler {
    public static void schedule(Handler handler, Runnable task, long delayMillis) {
        handler.postDelayed(task, delayMillis);
    }

    public static void schedule(Runnable task, long delayMillis) {
        schedule(new Handler(Looper.getMainLooper()), task, delayMillis);
    }
}
