/*
 * A thin wrapper over android.util.Log: most methods log under one fixed tag, while debug and
 * error use the source class's simple name as the tag.
 */
package common;

import android.util.Log;

/**
 * The app's log.
 */
public class Logger {
    private static final String TAG = "Matchmaking";

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void debug(Class<?> source, String message) {
        Log.d(source.getSimpleName(), message);
    }

    public static void warn(String message, Throwable t) {
        Log.w(TAG, message, t);
    }

    public static void error(Class<?> source, Throwable t) {
        // A null message is logged as the text "null".
        Log.e(source.getSimpleName(), String.valueOf(t.getMessage()), t);
    }

    public static void logException(Throwable t) {
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }
}
