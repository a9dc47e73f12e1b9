package com.estimote.sdk;

import android.content.Context;

import com.estimote.sdk.internal.Preconditions;
import com.estimote.sdk.internal.utils.L;

/**
 * Entry point to Estimote SDK
 */
public class EstimoteSDK {

  public static final String VERSION = "0.8.7";

  private static Context applicationContext;
  private static String appId;
  private static String appToken;

  /**
   * Initialize Estimote SDK. This must be called before using any EstimoteCloud or beacon manager.
   *
   * Set App ID and App Token generated in your Estimote Cloud account.
   */
  public static void initialize(Context applicationContext, String appId, String appToken) {
    // Only nulls are rejected, so empty strings pass here; the request interceptor later skips
    // Basic auth when appId is empty.
    Preconditions.checkNotNull(applicationContext, "applicationContext == null");
    Preconditions.checkNotNull(appId, "appId == null");
    Preconditions.checkNotNull(appToken, "appToken == null");
    // All three fields are static, so a second call replaces the credentials used by every later
    // request, including those of an already created cloud client.
    EstimoteSDK.applicationContext = applicationContext;
    EstimoteSDK.appId = appId;
    EstimoteSDK.appToken = appToken;
  }

  /** Used internally by Estimote SDK */
  public static Context getApplicationContext() {
    // Returns null until initialize has been called; InternalEstimoteCloud.getInstance checks
    // exactly this to detect an uninitialised SDK.
    return applicationContext;
  }

  /** Used internally by Estimote SDK */
  public static String getAppId() {
    return appId;
  }

  /** Used internally by Estimote SDK */
  public static String getAppToken() {
    return appToken;
  }

  /**
   * Enable or disable logging. This may be extremely useful for determining the issues you're
   * facing.
   */
  public static void enableDebugLogging(boolean enable) {
    L.enableDebugLogging(enable);
  }
}
