/*
 * Wraps a Retrofit REST adapter over the cloud's JSON API in one shared client. getInstance builds
 * that client from the application context held by EstimoteSDK, so SDK initialization has to run
 * first. Each public method turns its argument into a path identifier. It then hands the caller's
 * callback, wrapped by InternalEstimoteCloud.wrap, to the matching EstimoteApi method, which runs
 * the request asynchronously.
 */
package com.estimote.sdk.cloud;

import android.content.Context;
import android.content.SharedPreferences;

import com.estimote.sdk.DeviceId;
import com.estimote.sdk.EstimoteSDK;
import com.estimote.sdk.MacAddress;
import com.estimote.sdk.cloud.internal.ApiUtils;
import com.estimote.sdk.cloud.internal.EstimoteApi;
import com.estimote.sdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.sdk.cloud.model.BeaconInfo;
import com.estimote.sdk.cloud.model.Device;
import com.estimote.sdk.cloud.model.NearableInfo;
import com.estimote.sdk.internal.Preconditions;
import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.Gson;
import com.estimote.sdk.repackaged.retrofit_v1_9_0.retrofit.RequestInterceptor;
import com.estimote.sdk.repackaged.retrofit_v1_9_0.retrofit.RestAdapter;
import com.estimote.sdk.repackaged.retrofit_v1_9_0.retrofit.converter.GsonConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Interacts with Estimote Cloud, can be used to fetch information about your beacons.
 *
 * All methods must be called after {@link EstimoteSDK#initialize(android.content.Context, String, String)}.
 *
 * All methods are async, they do network call in background and then call either 
 * {@link CloudCallback#success} or {@link CloudCallback#failure}.
 *
 * @see CloudCallback
 */
public class EstimoteCloud {

    /**
     * Shared client, created on the first getInstance call and returned by later calls.
     */
    private static EstimoteCloud INSTANCE = null;

    /**
     * Retrofit-generated implementation of EstimoteApi; every public method sends its request
     * through it.
     */
    private final EstimoteApi cloudApi;

    public static EstimoteCloud getInstance() {
        // Requires that EstimoteSDK already holds an application context, so initialize must have
        // run before the first client is built.
        Preconditions.checkNotNull(EstimoteSDK.getApplicationContext(),
            "You need to initialize SDK first. EstimoteSDK.initialize(applicationContext, appId, appToken)");

        // The client is built once; later calls return it without reading the SDK context again.
        if (INSTANCE == null) {
            synchronized (EstimoteCloud.class) {
                INSTANCE = new EstimoteCloud(EstimoteSDK.getApplicationContext());
            }
        }

        return INSTANCE;
    }

    /**
     * Private, so getInstance is the only way to obtain a client.
     */
    private EstimoteCloud(Context appContext) {
        // The same common Gson setup parses responses here and serializes request bodies in
        // updateDeviceSettings.
        final Gson gson = InternalEstimoteCloud.createCommonGsonAdapter();
        // The user agent and preferences are read once and captured by the interceptor below.
        final String userAgent = ApiUtils.userAgent(appContext);
        final SharedPreferences prefs = ApiUtils.getSharedPreferences(appContext);
        RestAdapter restAdapter = new RestAdapter.Builder()
            .setConverter(new GsonConverter(gson))
            .setRequestInterceptor(new RequestInterceptor() {
                // Created once per interceptor and reused for every request.
                private RequestInterceptor commonRequestInterceptor =
                    InternalEstimoteCloud.createCommonRequestInterceptor(userAgent, prefs);

                // Runs for every request: it sets the JSON content type first, then lets the
                // common interceptor apply its own changes using the captured user agent and
                // preferences.
                @Override public void intercept(RequestFacade request) {
                    request.addHeader("Content-Type", "application/json; charset=utf-8");
                    commonRequestInterceptor.intercept(request);
                }
            })
            .setEndpoint("https://cloud.estimote.com")
            .build();
        // Retrofit builds the EstimoteApi implementation from its annotations; the client can send
        // requests only after this step.
        cloudApi = restAdapter.create(EstimoteApi.class);
    }

    /**
     * Fetch beacon details using MAC address.
     */
    public void fetchBeaconDetails(MacAddress mac, CloudCallback<BeaconInfo> callback) {
        // The MAC's hex form becomes the {MAC} path segment of the v1 beacons endpoint.
        cloudApi.beaconDetails(mac.toHexString(), InternalEstimoteCloud.wrap(callback));
    }

    /**
     * Fetch beacon details using {@link DeviceId} object.
     */
    public void fetchBeaconDetails(DeviceId deviceId, CloudCallback<BeaconInfo> callback) {
        // Same endpoint as the MAC overload, keyed by the device id's hex form instead.
        cloudApi.beaconDetails(deviceId.toHexString(), InternalEstimoteCloud.wrap(callback));
    }

    /**
     * Fetch beacon details using proximity UUID, major and minor.
     */
    public void fetchBeaconDetails(UUID proximity, int major, int minor,
                                   CloudCallback<BeaconInfo> callback) {
        // Builds an upper-case UUID:major:minor key, e.g. a UUID printing as
        // abcdef01-2345-6789-abcd-ef0123456789 with major 1 and minor 2 gives
        // ABCDEF01-2345-6789-ABCD-EF0123456789:1:2.
        StringBuilder stringBuilder = new StringBuilder(30);
        stringBuilder.append(proximity.toString().toUpperCase());
        stringBuilder.append(':');
        stringBuilder.append(major);
        stringBuilder.append(':');
        stringBuilder.append(minor);
        cloudApi.beaconDetails(stringBuilder.toString(), InternalEstimoteCloud.wrap(callback));
    }

    /**
     * Fetch basic information about Nearable
     */
    public void fetchNearableDetails(String identifier, CloudCallback<NearableInfo> callback) {
        // The identifier text is passed unchanged as the stickers path segment.
        cloudApi.nearableDetails(identifier, InternalEstimoteCloud.wrap(callback));
    }

    /**
     * Fetch details about Beacon or Nearable
     */
    public void fetchDeviceDetails(DeviceId identifier, CloudCallback<com.estimote.sdk.cloud.model.Device> callback) {
        // Uses the v2 devices endpoint and parses the reply into a Device.
        cloudApi.deviceDetails(identifier.toHexString(), InternalEstimoteCloud.wrap(callback));
    }

    /**
     * Send the given settings as the device's pending settings and return info about the updated device.
     */
    public void updateDeviceSettings(DeviceId identifier, com.estimote.sdk.cloud.model.Device.Settings settings,
                              CloudCallback<com.estimote.sdk.cloud.model.Device> callback) {
        // A fresh Gson with the common settings serializes the request body.
        final Gson gson = InternalEstimoteCloud.createCommonGsonAdapter();
        // The body is a JSON array holding one Device that carries only the identifier and the new
        // pending settings; its other fields stay at their defaults.
        List<com.estimote.sdk.cloud.model.Device> deviceList = new ArrayList<>();
        com.estimote.sdk.cloud.model.Device device = new com.estimote.sdk.cloud.model.Device();
        device.identifier = identifier;
        device.pendingSettings = settings;
        deviceList.add(device);
        // The identifier goes both into the path and into the body.
        cloudApi.updateDeviceSettings(identifier.toHexString(), gson.toJsonTree(deviceList),
            InternalEstimoteCloud.wrap(callback));
    }
}
