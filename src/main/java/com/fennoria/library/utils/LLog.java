/*
 * Wraps android.util.Log so every message goes out under one fixed tag at debug, info, warn or
 * error level. String.valueOf turns a null message into the text "null", so Log is never handed
 * null.
 */
package com.fennoria.library.utils;

import android.util.Log;

public class LLog {

    private static final String TAG = "LLog";

    private LLog() {
    }

    public static void logDebug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void logInfo(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void logWarn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void logError(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void logException(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
