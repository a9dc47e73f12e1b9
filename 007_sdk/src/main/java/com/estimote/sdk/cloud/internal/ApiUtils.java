/*
 * Builds a user-agent string from the app's name, the device name and the Android release, and
 * opens the SDK's private shared preferences; all methods are static and keep no state.
 */
package com.estimote.sdk.cloud.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class ApiUtils {

    public static String userAgent(Context context) {
        return String.format("%s (%s; Android %s) EstimoteAndroidSDK/%s like EstimoteSDK/3.4.0",
                getApplicationName(context),
                getDeviceName(),
                Build.VERSION.RELEASE,
                "0.9.4");
    }

    private static String getApplicationName(Context context) {
        // A labelRes of 0 means there is no label resource, so the package name is used instead.
        if (context.getApplicationInfo().labelRes != 0) {
            return context.getString(context.getApplicationInfo().labelRes);
        }
        return context.getPackageName();
    }

    private static String getDeviceName() {
        // Keeps the maker from showing twice: a model already starting with the maker name is used
        // alone; otherwise the maker is prefixed with a space.
        if (Build.MODEL.startsWith(Build.MANUFACTURER)) {
            return Build.MODEL;
        }
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    private static final String SHARED_PREFS_NAME = "estimote";
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }
}
