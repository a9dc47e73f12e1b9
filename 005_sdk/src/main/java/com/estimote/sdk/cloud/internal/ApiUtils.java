/*
 * Supplies the private shared preferences store and the User-Agent header value used by the cloud
 * client. The app name comes from the label resource or the package name, and the device name from
 * the build manufacturer and model.
 */
package com.estimote.sdk.cloud.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.estimote.sdk.EstimoteSDK;

public class ApiUtils {

  private static final String SHARED_PREFS_NAME = "estimote";

  public static SharedPreferences getSharedPreferences(Context context) {
    return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
  }

  public static String userAgent(Context context) {
    // e.g. "<ApplicationName> (Nexus 5; Android 5.1.1) EstimoteAndroidSDK/0.8.7 like EstimoteSDK/3.4.0"
    return String.format("%s (%s; Android %s) EstimoteAndroidSDK/%s like EstimoteSDK/3.4.0",
        getApplicationName(context), getDeviceName(), Build.VERSION.RELEASE, EstimoteSDK.VERSION);
  }

  /**
   * A labelRes of 0 means the manifest sets no label resource, so the package name is used
   * instead.
   */
  private static String getApplicationName(Context context) {
    if (context.getApplicationInfo().labelRes != 0) {
      return context.getString(context.getApplicationInfo().labelRes);
    } else {
      return context.getPackageName();
    }
  }

  /**
   * Avoids repeating the maker: MANUFACTURER "M" with MODEL "M 1" gives "M 1", while MODEL "Z"
   * gives "M Z".
   */
  private static String getDeviceName() {
    if (Build.MODEL.startsWith(Build.MANUFACTURER)) {
      return Build.MODEL;
    } else {
      return Build.MANUFACTURER + " " + Build.MODEL;
    }
  }
}
