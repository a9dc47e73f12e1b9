/*
 * Retrofit interface declaring the cloud endpoints. EstimoteCloud gets its implementation from a
 * RestAdapter whose endpoint is prefixed to these paths. Every method returns void and reports
 * through its Callback.
 */
package com.estimote.sdk.cloud.internal;

import com.estimote.sdk.cloud.model.BeaconInfo;
import com.estimote.sdk.cloud.model.Device;
import com.estimote.sdk.cloud.model.NearableInfo;
import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.JsonElement;
import com.estimote.sdk.repackaged.retrofit_v1_9_0.retrofit.Callback;
import com.estimote.sdk.repackaged.retrofit_v1_9_0.retrofit.http.Body;
import com.estimote.sdk.repackaged.retrofit_v1_9_0.retrofit.http.GET;
import com.estimote.sdk.repackaged.retrofit_v1_9_0.retrofit.http.POST;
import com.estimote.sdk.repackaged.retrofit_v1_9_0.retrofit.http.Path;

public interface EstimoteApi {

    /**
     * {MAC} takes whatever identifier EstimoteCloud puts there: MAC hex, device-id hex or
     * UUID:major:minor.
     */
    @GET("/v1/beacons/{MAC}") void beaconDetails(@Path("MAC") String mac,
                                                 Callback<BeaconInfo> beaconInfoCallback);

    @GET("/v1/stickers/{identifier}/info")
    void nearableDetails(@Path("identifier") String identifier,
                         Callback<NearableInfo> callback);

    /**
     * v2 read of one device by identifier.
     */
    @GET("/v2/devices/{identifier}")
    void deviceDetails(@Path("identifier") String identifier,
                       Callback<Device> callback);

    /**
     * Sends the JSON body as given and parses the reply into one Device.
     */
    @POST("/v2/devices/{identifier}")
    void updateDeviceSettings(@Path("identifier") String identifier,
                              @Body JsonElement jsonElement,
                              Callback<Device> callback);
}
