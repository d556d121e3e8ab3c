package app.core.utils;

import android.util.Log;

/**
 * Writes the app's log lines to logcat under one tag.
 */
public class Logger {

    private static final String TAG = "eSchool";

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
