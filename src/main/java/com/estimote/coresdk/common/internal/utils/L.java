package com.estimote.coresdk.common.internal.utils;

import android.util.Log;

/**
 * The SDK's logger: writes to Logcat under one tag. Debug and verbose messages are written only
 * after {@link #enableDebugLogging(boolean)} turned them on; info, warnings and errors always are.
 */
public final class L {

    /**
     * Every SDK message uses this tag, so filtering Logcat by it shows them all.
     */
    private static final String TAG = "EstimoteSDK";

    /**
     * Volatile, so a switch made on one thread is seen by logging calls on any other.
     */
    private static volatile boolean debugEnabled = false;

    private L() {
    }

    public static void enableDebugLogging(boolean enable) {
        debugEnabled = enable;
    }

    public static void d(String msg) {
        if (debugEnabled) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Logs only when the caller's own switch {@code dbg} and the SDK's debug logging are both on.
     */
    public static void d(boolean dbg, String msg) {
        if (dbg) {
            d(msg);
        }
    }

    public static void v(String msg) {
        if (debugEnabled) {
            Log.v(TAG, msg);
        }
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable e) {
        Log.e(TAG, msg, e);
    }

    /**
     * Depending on system settings, Log.wtf may end the process, so this is only for states that
     * should never occur.
     */
    public static void wtf(String msg) {
        Log.wtf(TAG, msg);
    }

    public static void wtf(String msg, Throwable e) {
        Log.wtf(TAG, msg, e);
    }
}
