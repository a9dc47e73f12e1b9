package com.estimote.coresdk.cloud.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class ApiUtils {

  /**
   * @return the SDK's own SharedPreferences, stored under a dedicated name.
   */
  public static SharedPreferences getSharedPreferences(Context context) {
    return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * @return user agent string.
   */
  public static String userAgent(Context context) {
    // Placeholders are, in order: application name, device name, Android release and SDK version.
    // The trailing product token is fixed text.
    return String.format("%s (%s; Android %s) EstimoteAndroidSDK/%s like EstimoteSDK/4.12.0",
        getApplicationName(context),
        getDeviceName(),
        Build.VERSION.RELEASE,
        "1.0.0");
  }

  /**
   * @return the name of the application (based on manifest) or package name if label can't be read or is not properly encoded (ASCII).
   */
  private static String getApplicationName(Context context) {
    // A labelRes of 0 means the manifest label is not a string resource, so there is nothing to
    // look up and the package name is used instead.
    if (context.getApplicationInfo().labelRes != 0) {
      String properlyEncodedName = context.getString(context.getApplicationInfo().labelRes);

      // Labels that ASCII cannot encode fall back to the package name, so the user agent always
      // stays ASCII.
      if (isProperlyEncoded(properlyEncodedName)) {
        return properlyEncodedName;
      }
    }

    return context.getPackageName();
  }

  /**
   * @return true if string is properly encoded using ASCII, false if not.
   */
  static boolean isProperlyEncoded(String improperlyEncodedName) {
    // A CharsetEncoder is not thread-safe, and this shared instance is used unsynchronized.
    // Concurrent callers could see wrong results.
    return encoder.canEncode(improperlyEncodedName);
  }

  private static final String SHARED_PREFS_NAME = "estimote";

  private static final String ENCODING = "ASCII";
  private static final Charset CHARSET = Charset.forName(ENCODING);
  private static final CharsetEncoder encoder = CHARSET.newEncoder();

  private static String getDeviceName() {
    // This avoids repeating the manufacturer when the model string already begins with it. The
    // check is case-sensitive, so a model starting with a different case still gets the prefix.
    if (Build.MODEL.startsWith(Build.MANUFACTURER)) {
      return Build.MODEL;
    }
    return Build.MANUFACTURER + " " + Build.MODEL;
  }

}
