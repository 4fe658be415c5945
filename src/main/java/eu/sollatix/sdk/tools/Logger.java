package eu.sollatix.sdk.tools;

import android.util.Log;

import eu.sollatix.sdk.LimeEngage;

/**
 * Logcat output of the SDK. Verbose, debug and info messages are written only while
 * {@link LimeEngage#DEBUG} is set; warnings and errors always.
 */
public class Logger {

    public static void v(String tag, String message) {
        if (LimeEngage.DEBUG) Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        if (LimeEngage.DEBUG) Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        if (LimeEngage.DEBUG) Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
