/*
 * Wraps android.util.Log behind one static switch, so that every method writes nothing once
 * logging is turned off. The overloads without a tag log under a fixed tag. The debug, info and
 * error forms add a level suffix to that tag. The error forms, and the warning form that takes an
 * exception, append the exception's localized message to the text.
 */
package com.evvonia.messangi.android.sdk.commons;

import android.util.Log;

public class MessangiLog {

    private static final String LOG_TAG = "MESSANGI";
    /**
     * Starts true, so logging is on until setLogEnable(false) is called; the flag is shared by
     * every caller in the process.
     */
    private static boolean LOG_TOGGLE = true;

    public static void setLogEnable(boolean enable) {
        LOG_TOGGLE = enable;
    }

    public static void debug(String text) {
        if (LOG_TOGGLE) {
            Log.d(LOG_TAG + "-DEBUG", text);
        }
    }

    public static void debug(String TAG, String text) {
        if (LOG_TOGGLE) {
            Log.d(TAG, text);
        }
    }

    public static void info(String text) {
        if (LOG_TOGGLE) {
            Log.i(LOG_TAG + "-INFO", text);
        }
    }

    public static void info(String TAG, String text) {
        if (LOG_TOGGLE) {
            Log.i(TAG, text);
        }
    }

    /**
     * error must not be null, because its getLocalizedMessage is called to build the text; with
     * the toggle off nothing is called at all.
     */
    public static void error(String text, Exception error) {
        if (LOG_TOGGLE) {
            Log.e(LOG_TAG + "-ERROR", text + " - " + error.getLocalizedMessage(), error);
        }
    }

    public static void error(String TAG, String text, Exception error) {
        if (LOG_TOGGLE) {
            Log.e(TAG, text + " - " + error.getLocalizedMessage(), error);
        }
    }

    /**
     * Unlike debug, info and error, the tagless warning uses the bare tag with no level suffix.
     */
    public static void warning(String text) {
        if (LOG_TOGGLE) {
            Log.w(LOG_TAG, text);
        }
    }

    public static void warning(String TAG, String text) {
        if (LOG_TOGGLE) {
            Log.w(TAG, text);
        }
    }

    public static void warning(String TAG, String text, Exception error) {
        if (LOG_TOGGLE) {
            Log.w(TAG, text + " - " + error.getLocalizedMessage(), error);
        }
    }

}
