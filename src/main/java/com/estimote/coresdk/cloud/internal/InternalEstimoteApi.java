/*
 * Declares the Estimote Cloud HTTP endpoints as a Retrofit 1 service interface, and Retrofit
 * generates the implementation at runtime from each method's annotations. Every method returns
 * void and takes a trailing Callback, so each call runs asynchronously and hands either the
 * deserialized response or an error to that callback. Path segments, query parameters and JSON or
 * form bodies are filled from the annotated arguments. The v1 endpoints address beacons and
 * stickers, the v2 ones generic devices and mesh networks, and a nested annotation supplies a
 * DELETE that can carry a request body.
 */
package com.estimote.coresdk.cloud.internal;

import com.estimote.coresdk.cloud.model.BeaconAuthorization;
import com.estimote.coresdk.cloud.model.BeaconExpectedLifetime;
import com.estimote.coresdk.cloud.model.BeaconInfo;
import com.estimote.coresdk.cloud.model.BeaconPublicInfo;
import com.estimote.coresdk.cloud.model.BeaconSecurity;
import com.estimote.coresdk.cloud.model.ChallengeResponse;
import com.estimote.coresdk.cloud.model.Device;
import com.estimote.coresdk.cloud.model.DeviceFirmware;
import com.estimote.coresdk.cloud.model.DeviceToUpdate;
import com.estimote.coresdk.cloud.model.Firmware;
import com.estimote.coresdk.cloud.model.MeshInfo;
import com.estimote.coresdk.cloud.model.MeshKey;
import com.estimote.coresdk.cloud.model.MeshResponse;
import com.estimote.coresdk.cloud.model.NearableInfo;
import com.estimote.coresdk.cloud.model.User;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.RestMethod;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;

/**
 * A wrapper around Estimote REST API. It is internal Estimote Cloud interface.
 */
public interface InternalEstimoteApi {
    /**
     * Credentials go as a form-encoded body with username and password fields rather than as JSON,
     * and the callback receives the parsed User.
     */
    @POST("/v1/login")
    @FormUrlEncoded
    void login(@Field("username") String username, @Field("password") String password, Callback<User> user);

    @GET("/v1/beacons")
    void getBeacons(Callback<List<BeaconInfo>> beaconInfo);

    @GET("/v1/stickers")
    void getNearables(Callback<List<NearableInfo>> nearablesInfo);

    /**
     * Uses PATCH on the sticker resource, whereas updateBeacon uses PUT; the identifier fills the
     * path and the NearableInfo is serialized as the JSON body.
     */
    @PATCH("/v1/stickers/{identifier}")
    @Headers("Content-type: application/json; charset=utf-8")
    void syncNearable(@Path("identifier") String identifier, @Body NearableInfo nearableInfo, Callback<NearableInfo> nearablesInfo);

    @PUT("/v1/beacons/{MAC}")
    @Headers("Content-type: application/json; charset=utf-8")
    void updateBeacon(@Path("MAC") String address, @Body BeaconInfo updatedBeaconInfo, Callback<BeaconInfo> beaconInfo);

    @POST("/v1/reset_password")
    @Headers("Content-type: application/json; charset=utf-8")
    void remindPassword(@Body User user, Callback<Void> result);

    @GET("/v1/beacons/{MAC}/estimated_lifetime")
    void getBeaconEstimatedLifetime(@Path("MAC") String address, Callback<BeaconExpectedLifetime> beaconExpectedLifetime);

    /**
     * The fixed fields=color query is sent together with the ids parameter, so the response lists
     * only colour data for the requested addresses. macAddresses is one string, so the caller must
     * join several addresses into it.
     */
    @GET("/v1/beacons/public_info?fields=color")
    void getBeaconsColor(@Query("ids") String macAddresses, Callback<List<BeaconPublicInfo>> beaconPublicInfo);

    /**
     * V1 passes the device hash as a mac query parameter and receives a list of firmwares, while
     * V2 places it in the path and receives a single DeviceFirmware.
     */
    @GET("/v1/firmwares")
    void getFirmwareV1(@Query("mac") String deviceHash, Callback<List<Firmware>> firmwares);

    @GET("/v1/devices/{MAC}/newest_firmware")
    void getFirmwareV2(@Path("MAC") String deviceHash, Callback<DeviceFirmware> deviceFirmwares);

    @POST("/v1/beacons/{MAC}/authorize")
    @Headers("Content-type: application/json; charset=utf-8")
    void getBeaconAuthorization(@Path("MAC") String address, @Body JsonObject jsonObject, Callback<BeaconAuthorization> beaconAuthorization);

    /**
     * Posts a challenge for the device and returns a ChallengeResponse, while
     * verifyChallengeResponse below posts an authorization body to the same device and reports
     * only success or failure through its Void callback.
     */
    @POST("/v1/devices/{MAC}/auth/exchange_challenges")
    @Headers("Content-type: application/json; charset=utf-8")
    void exchangeChallenges(@Path("MAC") String address, @Body JsonObject challenge, Callback<ChallengeResponse> challengeResponse);

    @POST("/v1/devices/{MAC}/auth/verify_challenge_response")
    @Headers("Content-type: application/json; charset=utf-8")
    void verifyChallengeResponse(@Path("MAC") String address, @Body JsonObject authorization, Callback<Void> result);

    /**
     * Carries no body, so the address in the path is the only input, and the response is left
     * untyped as Object.
     */
    @POST("/v1/beacons/{MAC}/confirm_new_key")
    @Headers("Content-type: application/json; charset=utf-8")
    void confirmNewAuthKey(@Path("MAC") String address, Callback<Object> result);

    @POST("/v1/beacons/{MAC}/security")
    @Headers("Content-type: application/json; charset=utf-8")
    void setBeaconSecurity(@Path("MAC") String address, @Body JsonObject jsonObject, Callback<BeaconSecurity> beaconSecurity);

    @POST("/v1/beacons/{MAC}/claim")
    @Headers("Content-type: application/json; charset=utf-8")
    void claimBeacon(@Path("MAC") String address, @Body JsonObject jsonObject, Callback<Void> result);

    @GET("/v1/stickers/{identifier}")
    void getNearableDetails(@Path("identifier") String nearableIdentifier, Callback<NearableInfo> nearableDetails);

    /**
     * The stack-trace log travels as a raw JsonElement under the device identifier, with no
     * explicit Content-type header, unlike the telemetry and analytics posts.
     */
    @POST("/v1/devices/{identifier}/reports")
    void storeErrorReports(@Path("identifier") String macAddress, @Body JsonElement stackTracesLog, Callback<Void> callback);

    @POST("/v1/telemetry")
    @Headers("Content-type: application/json; charset=utf-8")
    void updateTelemetry(@Body JsonElement beaconsTelemetryList, Callback<Void> callback);

    @POST("/v1/analytics/track")
    @Headers("Content-type: application/json; charset=utf-8")
    void postAnalyticsEvents(@Body JsonElement analyticsEvents, Callback<Void> callback);

    /**
     * encode = false inserts the secure UUID into the path without URL-encoding, so its characters
     * reach the server as given instead of being percent-escaped.
     */
    @GET("/v1/beacons/{id}")
    void resolveSecureUuid(@Path(value = "id", encode = false) String secureUuid, Callback<BeaconInfo> beaconInfo);

    @GET("/v2/devices/{identifier}")
    void getDeviceSettings(@Path("identifier") String macAddress, Callback<Device> device);

    @GET("/v2/devices")
    void getOwnedDevices(Callback<List<Device>> devices);

    /**
     * Hits the same /v2/devices URL as getOwnedDevices and only adds an ids query parameter that
     * narrows the list to the given addresses.
     */
    @GET("/v2/devices")
    void getOwnedDevicesWithIds(@Query("ids") String macAddresses, Callback<List<Device>> devices);

    @GET("/v2/devices/updates")
    void getDevicesToUpdate(Callback<List<DeviceToUpdate>> devicesToUpdate);

    @GET("/v2/mesh")
    void meshNetworks(Callback<List<MeshInfo>> deviceMesh);

    /**
     * Mesh ids are Integer here and in the add and remove device calls but String in
     * deleteMeshNetwork, and Retrofit renders either as text in the path.
     */
    @GET("/v2/mesh/{identifier}")
    void meshNetworkDetail(@Path("identifier") Integer identifier, Callback<MeshInfo> deviceMeshDetails);

    @POST("/v2/devices/{identifier}")
    void synchronizeDeviceSettings(@Path("identifier") String macAddress, @Body JsonElement deviceOptions, Callback<Device> updatedDevice);

    @POST("/v2/devices")
    void synchronizeMultipleDevicesSettings(@Body JsonElement deviceOptionsList, Callback<Device> updatedDevice);

    @POST("/v2/mesh")
    void createNewMeshNetwork(@Body JsonElement name, Callback<MeshInfo> meshNetwork);

    /**
     * The body argument comes before the path argument, but Retrofit binds each one by its
     * annotation, so the order matters only to callers.
     */
    @POST("/v2/mesh/encryption/{identifier}")
    void encryptMeshKey(@Body JsonElement key, @Path("identifier") String identifier, Callback<MeshKey> encryptedKey);

    @POST("/v2/mesh/{id}/devices")
    void addDevicesToMesh(@Body JsonElement deviceList, @Path("id") Integer meshId, Callback<MeshResponse> response);

    @DELETE("/v2/mesh/{identifier}")
    void deleteMeshNetwork(@Path("identifier") String meshId, Callback<MeshInfo> response);

    @DeleteWithBody("/v2/mesh/{id}/devices")
    void removeDevicesFromMesh(@Body JsonElement deviceList, @Path("id") Integer meshId, Callback<MeshResponse> response);

    /**
     * A custom HTTP method annotation for DELETE requests that have body content.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @Documented
    @RestMethod(value = "DELETE", hasBody = true)
    @interface DeleteWithBody {
        String value();
    }
}
