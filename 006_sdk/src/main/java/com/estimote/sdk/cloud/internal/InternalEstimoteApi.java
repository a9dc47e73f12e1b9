/*
 * Declares the cloud REST endpoints as a Retrofit 1 interface whose implementation Retrofit
 * generates at runtime. Every method returns void and delivers its parsed response or its error to
 * the Callback. {MAC} and {identifier} placeholders are filled from the matching @Path argument,
 * and @Body objects are serialized to JSON by the configured converter. The endpoints cover the
 * account, beacon data, beacon authentication and security, nearables, v2 device settings, error
 * reports and telemetry.
 */
package com.estimote.sdk.cloud.internal;

import com.estimote.sdk.cloud.model.BeaconInfo;
import com.estimote.sdk.cloud.model.Device;
import com.estimote.sdk.cloud.model.DeviceFirmware;
import com.estimote.sdk.cloud.model.Firmware;
import com.estimote.sdk.cloud.model.NearableInfo;
import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.JsonElement;
import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.JsonObject;
import com.estimote.sdk.repackaged.retrofit_v1_9_0.retrofit.Callback;
import com.estimote.sdk.repackaged.retrofit_v1_9_0.retrofit.http.Body;
import com.estimote.sdk.repackaged.retrofit_v1_9_0.retrofit.http.Field;
import com.estimote.sdk.repackaged.retrofit_v1_9_0.retrofit.http.FormUrlEncoded;
import com.estimote.sdk.repackaged.retrofit_v1_9_0.retrofit.http.GET;
import com.estimote.sdk.repackaged.retrofit_v1_9_0.retrofit.http.Headers;
import com.estimote.sdk.repackaged.retrofit_v1_9_0.retrofit.http.POST;
import com.estimote.sdk.repackaged.retrofit_v1_9_0.retrofit.http.PUT;
import com.estimote.sdk.repackaged.retrofit_v1_9_0.retrofit.http.Path;
import com.estimote.sdk.repackaged.retrofit_v1_9_0.retrofit.http.Query;

import java.util.List;

/**
 * Relative paths are resolved against the endpoint the RestAdapter is built with.
 */
public interface InternalEstimoteApi {

  /**
   * Form-encoded, so the credentials go out as username and password form fields rather than JSON;
   * the reply is parsed into User.
   */
  @POST("/v1/login") @FormUrlEncoded void login(@Field("username") String email, @Field("password") String password, Callback<User> callback);

  @GET("/v1/beacons") void getBeacons(Callback<List<BeaconInfo>> callback);

  @GET("/v1/stickers") void getNearables(Callback<List<NearableInfo>> callback);

  /**
   * The deviceAddress argument fills the {MAC} segment, and the BeaconInfo update is sent as the
   * JSON body; the server's updated BeaconInfo comes back.
   */
  @PUT("/v1/beacons/{MAC}") @Headers("Content-type: application/json; charset=utf-8") void updateBeacon(
          @Path("MAC") String deviceAddress, @Body BeaconInfo update, Callback<BeaconInfo> callback);

  /**
   * Sends the User object as JSON; a Void callback reports only success or failure.
   */
  @POST("/v1/reset_password") @Headers("Content-type: application/json; charset=utf-8") void remindPassword(@Body User user, Callback<Void> callback);

  @GET("/v1/beacons/{MAC}/estimated_lifetime") void getBeaconEstimatedLifetime(@Path("MAC") String deviceId, Callback<BeaconExpectedLifetime> callback);

  /**
   * The fields=color part is fixed in the path, and Retrofit appends ids as a second query
   * parameter to it.
   */
  @GET("/v1/beacons/public_info?fields=color") void getBeaconsColor(@Query("ids") String ids , Callback<List<BeaconPublicInfo>> callback);

  /**
   * The v1 lookup passes the device as a mac query parameter and gets a list, while the v2 call
   * below puts it in the path and gets a single DeviceFirmware.
   */
  @GET("/v1/firmwares") void getFirmwareV1(@Query("mac") String deviceId, Callback<List<Firmware>> callback);

  @GET("/v1/devices/{MAC}/newest_firmware") void getFirmwareV2(@Path("MAC") String deviceId, Callback<DeviceFirmware> callback);

  /* Authentication API */

  @POST("/v1/beacons/{MAC}/authorize")
  @Headers("Content-type: application/json; charset=utf-8") void getBeaconAuthorization(
          @Path("MAC") String deviceId, @Body JsonObject body, Callback<BeaconAuthorization> callback);

  /**
   * Like the other authentication calls, the JsonObject body is built by the caller; the interface
   * fixes no field names.
   */
  @POST("/v1/devices/{MAC}/auth/exchange_challenges")
  @Headers("Content-type: application/json; charset=utf-8") void exchangeChallenges(
          @Path("MAC") String deviceId, @Body JsonObject body, Callback<ChallengeResponse> callback);

  /**
   * Only success or failure is reported; no response body is parsed.
   */
  @POST("/v1/devices/{MAC}/auth/verify_challenge_response")
  @Headers("Content-type: application/json; charset=utf-8") void verifyChallengeResponse(
          @Path("MAC") String deviceId, @Body JsonObject body, Callback<Void> callback);

  /**
   * No request body is declared, and the reply is read as a plain Object, so no typed model is
   * applied.
   */
  @POST("/v1/beacons/{MAC}/confirm_new_key") @Headers("Content-type: application/json; charset=utf-8") void confirmNewAuthKey(
          @Path("MAC") String deviceId, Callback<Object> callback);

  /**
   * The caller-built JsonObject carries the security settings, and the reply is parsed into
   * BeaconSecurity.
   */
  @POST("/v1/beacons/{MAC}/security") @Headers("Content-type: application/json; charset=utf-8") void setBeaconSecurity(
          @Path("MAC") String deviceId, @Body JsonObject body, Callback<BeaconSecurity> callback);

  /**
   * Only success or failure is reported through the Void callback.
   */
  @POST("/v1/beacons/{MAC}/claim") @Headers("Content-type: application/json; charset=utf-8") void claimBeacon(
          @Path("MAC") String deviceId, @Body JsonObject body, Callback<Void> callback);

  /* Nearables */

  @GET("/v1/stickers/{identifier}") void getNearableDetails(@Path("identifier") String identifier, Callback<NearableInfo> callback);

  /* Device settings */

  @POST("/v2/devices/{identifier}") void synchronizeDeviceSettings(
          @Path("identifier") String deviceId, @Body JsonElement statistics, Callback<Device> callback);

  /**
   * Posts to the collection path without an identifier; the callback is still typed as a single
   * Device.
   */
  @POST("/v2/devices") void synchronizeMultipleDevicesSettings(@Body JsonElement statistics, Callback<Device> callback);

  /**
   * The read counterpart of synchronizeDeviceSettings on the same v2 path, returning the stored
   * Device without sending one.
   */
  @GET("/v2/devices/{identifier}") void getDeviceSettings(@Path("identifier") String deviceId, Callback<Device> callback);

  /* Error reporting */

  @POST("/v1/devices/{identifier}/reports") void storeErrorReports(
          @Path("identifier") String deviceId, @Body JsonElement errorReport, Callback<Void> callback);

  /* Telemetry */

  @POST("/v1/telemetry") @Headers("Content-type: application/json; charset=utf-8") void updateTelemetry(
          @Body JsonElement telemetry, Callback<Void> callback);
}
