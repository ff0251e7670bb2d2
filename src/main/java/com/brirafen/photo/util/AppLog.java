/*
 * Passes a tag and message to Android's Log at debug or info level.
 */
package com.brirafen.photo.util;

import android.util.Log;

public class AppLog {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }
}
