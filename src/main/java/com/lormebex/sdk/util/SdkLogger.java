/*
 * Thin wrappers that pass the tag and message to android.util.Log at debug and error level.
 */
package com.lormebex.sdk.util;

import android.util.Log;

public class SdkLogger {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
