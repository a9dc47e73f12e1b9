package com.estimote.coresdk.common.config;

import android.content.Context;

import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.common.internal.utils.Preconditions;

/**
 * Main entry point of the single EstimoteSDK.
 * </p>
 * Don't forget to call {@link EstimoteSDK#initialize(Context, String, String)}
 * before doing anything else using Estimote SDK :)
 */
public class EstimoteSDK {

  /**
   * Current version of this SDK.
   */
  public final static String VERSION = "1.0.0";

  /**
   * Static state is shared by the whole process; every getter returns null or false until
   * initialize runs.
   */
  private static Context applicationContext;
  private static String appId;
  private static String appToken;
  private static String googleApiKey;
  private static boolean monitoringAnalytics;
  private static boolean rangingAnalytics;
  private static boolean gpsPositionAnalytics;

  /**
   * Initializes Estimote SDK with the application context, as well as Estimote Cloud credentials of the app. You
   * need to call this method before using any other functionality of Estimote SDK.
   *
   * @param appCtx   application context
   * @param appId    appId of the app in Estimote Cloud
   * @param appToken appToken of the app in Estimote Cloud
   */
  public static void initialize(Context appCtx, String appId, String appToken) {
    Preconditions.checkNotNull(appCtx, "applicationContext == null");
    Preconditions.checkNotNull(appId, "appId == null");
    Preconditions.checkNotNull(appToken, "appToken == null");

    applicationContext = appCtx;
    EstimoteSDK.appId = appId;
    EstimoteSDK.appToken = appToken;
    // Calling initialize again resets the key and all analytics flags, so configure them after
    // initialize, not before.
    EstimoteSDK.googleApiKey = "";
    // All three analytics kinds are on by default after initialize; use the enable methods to turn
    // them off.
    EstimoteSDK.monitoringAnalytics = true;
    EstimoteSDK.rangingAnalytics = true;
    EstimoteSDK.gpsPositionAnalytics = true;
  }

  public static void enableDebugLogging(boolean enable) {
    L.enableDebugLogging(enable);
  }

  public static void enableMonitoringAnalytics(boolean enable) {
    EstimoteSDK.monitoringAnalytics = enable;
  }

  public static void enableRangingAnalytics(boolean enable) {
    EstimoteSDK.rangingAnalytics = enable;
  }

  public static void enableGpsPositioningForAnalytics(boolean enable) {
    EstimoteSDK.gpsPositionAnalytics = enable;
  }

  /**
   * No null check here, unlike initialize, so getGoogleApiKey can return null after this call.
   */
  public static void setGoogleApiKey(String key) {
    EstimoteSDK.googleApiKey = key;
  }

  public static boolean isMonitoringAnalyticsEnabled() {
    return monitoringAnalytics;
  }

  public static boolean isRangingAnalyticsEnabled() {
    return rangingAnalytics;
  }

  public static boolean isGpsPositionAnalyticsEnabled() {
    return gpsPositionAnalytics;
  }

  public static Context getApplicationContext() {
    return applicationContext;
  }

  public static String getAppId() {
    return appId;
  }

  public static String getAppToken() {
    return appToken;
  }

  public static String getGoogleApiKey() {
    return googleApiKey;
  }
}
