/*
 * Retrofit interface mapping Estimote Cloud REST calls, with no return values: each method fills
 * its path placeholder from the identifier argument and hands the parsed JSON response to the
 * Retrofit Callback asynchronously.
 */
package com.estimote.coresdk.cloud.api;

import com.estimote.coresdk.cloud.model.BeaconInfo;
import com.estimote.coresdk.cloud.model.Device;
import com.estimote.coresdk.cloud.model.NearableInfo;
import com.google.gson.JsonElement;
import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

public interface EstimoteApi {
    @GET("/v1/stickers/{identifier}/info")
    void nearableDetails(@Path("identifier") String hwId, Callback<NearableInfo> callback);

    /**
     * EstimoteCloud fills {MAC} with a MAC hex string, a device id hex string or UUID:major:minor
     * text, depending on the overload used.
     */
    @GET("/v1/beacons/{MAC}")
    void beaconDetails(@Path("MAC") String mac, Callback<BeaconInfo> callback);

    @GET("/v2/devices/{identifier}")
    void deviceDetails(@Path("identifier") String identifier, Callback<Device> callback);

    /**
     * The body is sent as given; EstimoteCloud passes a JSON array holding one device with its
     * pending settings.
     */
    @POST("/v2/devices/{identifier}")
    void updateDeviceSettings(@Path("identifier") String identifier, @Body JsonElement body, Callback<Device> callback);
}
