/*
 * Declares the cloud REST calls as a Retrofit interface, which InternalEstimoteCloud turns into
 * working clients with RestAdapter.create. Every method is asynchronous: Retrofit runs the request
 * and reports to the Callback given last. Paths are relative to the adapter's endpoint, and each
 * {MAC} segment expects the colon-free lowercase form that the cloud class produces.
 */
package com.estimote.sdk.cloud.internal;

import com.estimote.sdk.cloud.model.BeaconInfo;
import com.estimote.sdk.cloud.model.Firmware;
import com.estimote.sdk.cloud.model.NearableInfo;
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

public interface InternalEstimoteApi {

  @GET("/v1/beacons") void getBeacons(Callback<List<BeaconInfo>> callback);

  @GET("/v1/stickers") void getNearables(Callback<List<NearableInfo>> callback);

  @Headers("Content-type: application/json; charset=utf-8")
  @PUT("/v1/beacons/{MAC}")
  void updateBeacon(@Path("MAC") String mac, @Body BeaconInfo beaconInfo, Callback<BeaconInfo> callback);

  /**
   * Form-encoded, unlike the JSON calls; InternalEstimoteCloud reads the Set-Cookie header of this
   * response to keep the session.
   */
  @FormUrlEncoded @POST("/v1/login") void login(@Field("username") String username, @Field("password") String password, Callback<User> callback);

  @Headers("Content-type: application/json; charset=utf-8")
  @POST("/v1/reset_password") void remindPassword(@Body User user, Callback<Void> callback);

  @GET("/v1/beacons/{MAC}/estimated_lifetime") void getBeaconEstimatedLifetime(@Path("MAC") String mac, Callback<BeaconExpectedLifetime> callback);

  /**
   * The fixed fields=color query stays and ids is appended to it, e.g.
   * ids=aabbccddeeff,112233445566.
   */
  @GET("/v1/beacons/public_info?fields=color") void getBeaconsColor(@Query("ids") String macsCommaSeparated, Callback<List<BeaconPublicInfo>> callback);

  @GET("/v1/firmwares") void getFirmwares(@Query("mac") String macsCommaSeparated, Callback<List<Firmware>> callback);

  @Headers("Content-type: application/json; charset=utf-8")
  @POST("/v1/beacons/{MAC}/authorize") void getBeaconAuthorization(@Path("MAC") String mac, @Body JsonObject requestJson, Callback<BeaconAuthorization> callback);

  /**
   * Sends no body, so the MAC in the path is the only request data.
   */
  @Headers("Content-type: application/json; charset=utf-8")
  @POST("/v1/beacons/{MAC}/confirm_new_key") void confirmNewAuthKey(@Path("MAC") String mac, Callback<Object> callback);
}
