/*
 * Thin static wrapper over android.util.Log; warning and logException are aliases of warn and the
 * three-argument error.
 */
package logging;

import android.util.Log;

/**
 * The app's log front: every call goes to android.util.Log under the caller's tag.
 */
public class Logger {
    public static void debug(String tag, String msg) {
        // String.valueOf turns a null message into "null", so Log never receives null; every
        // method below does the same.
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void warning(String tag, String msg) {
        warn(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable throwable) {
        Log.e(tag, String.valueOf(msg), throwable);
    }

    public static void logException(String tag, String msg, Throwable throwable) {
        error(tag, msg, throwable);
    }
}
