/*
 * Builds the user-agent string and opens the private shared preferences named estimote, which
 * EstimoteCloud passes to its request interceptor.
 */
package com.estimote.sdk.cloud.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class ApiUtils {
    private static final String SHARED_PREFS_NAME = "estimote";

    public static SharedPreferences getSharedPreferences(Context appContext) {
        return appContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Example: app label Demo, device Maker X1 and Android 6.0 give "Demo (Maker X1; Android 6.0)
     * EstimoteAndroidSDK/0.10.0 like EstimoteSDK/4.0.0".
     */
    public static String userAgent(Context appContext) {
        //noinspection HardCodedStringLiteral
        return String.format("%s (%s; Android %s) EstimoteAndroidSDK/%s like EstimoteSDK/4.0.0",
            getApplicationName(appContext), getDeviceName(), Build.VERSION.RELEASE, "0.10.0");
    }

    private static String getApplicationName(Context appContext) {
        // A labelRes of 0 means there is no label resource, so the package name is used instead.
        if (appContext.getApplicationInfo().labelRes != 0) {
            return appContext.getString(appContext.getApplicationInfo().labelRes);
        }
        return appContext.getPackageName();
    }

    private static String getDeviceName() {
        // Avoids repeating the maker: model Maker X1 stays as it is, while model X1 becomes Maker
        // X1.
        if (Build.MODEL.startsWith(Build.MANUFACTURER)) {
            return Build.MODEL;
        }
        //noinspection HardCodedStringLiteral
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
