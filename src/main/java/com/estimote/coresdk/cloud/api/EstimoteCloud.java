package com.estimote.coresdk.cloud.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.cloud.model.BeaconInfo;
import com.estimote.coresdk.cloud.model.Device;
import com.estimote.coresdk.cloud.model.NearableInfo;
import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.google.gson.Gson;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static com.estimote.coresdk.cloud.internal.ApiUtils.getSharedPreferences;
import static com.estimote.coresdk.cloud.internal.ApiUtils.userAgent;
import static com.estimote.coresdk.cloud.internal.InternalEstimoteCloud.wrap;
import static com.estimote.coresdk.common.internal.utils.Preconditions.checkNotNull;

/**
 * <p>Access and modify the information about your Nearables, Beacons and IoT devices
 * that lives in the Estimote Cloud.</p>
 */
public class EstimoteCloud {

    private static EstimoteCloud INSTANCE;

    /**
     * Returns an instance of EstimoteCloud
     *
     * @return {@link EstimoteCloud}
     */
    public static EstimoteCloud getInstance() {
        // Fails fast before any instance exists, because the constructor needs the application
        // context for the user agent and shared preferences.
        checkNotNull(EstimoteSDK.getApplicationContext(), "You need to initialize SDK first. "
                + "EstimoteSDK.initialize(applicationContext, appId, appToken)");
        // The null check runs outside the lock and is not repeated inside it, so two threads
        // racing here can each build an instance; the last assignment wins.
        if (INSTANCE == null || !INSTANCE.endpoint.equals(InternalEstimoteCloud.endpoint())) {
            synchronized (EstimoteCloud.class) {
                INSTANCE = new EstimoteCloud(EstimoteSDK.getApplicationContext());
            }
        }

        return INSTANCE;
    }

    private final EstimoteApi cloudApi;
    private final String endpoint = InternalEstimoteCloud.endpoint();

    /**
     * Builds one Retrofit client per instance; the Gson adapter, user agent and preferences are
     * captured once here and reused by every request.
     */
    protected EstimoteCloud(Context context) {
        final Gson gson = InternalEstimoteCloud.createCommonGsonAdapter();
        final String userAgent = userAgent(context);
        final SharedPreferences prefs = getSharedPreferences(context);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setConverter(new GsonConverter(gson))
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setLog(new RestAdapter.Log() {
                    @Override
                    public void log(String s) {
                        L.d(s);
                    }
                })
                .setRequestInterceptor(new RequestInterceptor() {

                    // Created once per client, so the user agent and preferences it holds are
                    // fixed for the client's lifetime.
                    private RequestInterceptor commonRequestInterceptor =
                            InternalEstimoteCloud.createCommonRequestInterceptor(userAgent, prefs);

                    @Override
                    public void intercept(RequestFacade request) {
                        // The JSON content type is set first, then the shared interceptor adds its
                        // own headers on top of it.
                        request.addHeader("Content-Type", "application/json; charset=utf-8");

                        commonRequestInterceptor.intercept(request);
                    }
                })
                .setEndpoint(endpoint)
                .build();

        this.cloudApi = restAdapter.create(EstimoteApi.class);
    }

    /**
     * Fetches and returns information about <strong>Estimote Beacon</strong>
     * identified by its MAC address.
     *
     * @param macAddress {@link MacAddress} of beacon you want to request information about
     * @param callback   {@link CloudCallback} called on success or failure with proper data
     */
    public void fetchBeaconDetails(MacAddress macAddress, CloudCallback<BeaconInfo> callback) {
        // The beacon endpoint takes a MAC address, a device id or a UUID:major:minor string in the
        // same path slot.
        cloudApi.beaconDetails(macAddress.toHexString(), wrap(callback));
    }

    /**
     * Fetches and returns information about <strong>Estimote Beacon</strong>
     * identified by its device id.
     *
     * @param deviceId {@link DeviceId} of beacon you want to request information about
     * @param callback   {@link CloudCallback} called on success or failure with proper data
     */
    public void fetchBeaconDetails(DeviceId deviceId, CloudCallback<BeaconInfo> callback) {
        cloudApi.beaconDetails(deviceId.toHexString(), wrap(callback));
    }

    /**
     * Fetches and returns information about <strong>Estimote Beacon</strong>
     * identified by "UUID:major:minor".
     *
     * @param uuid       {@link UUID} of beacon you want to request information about
     * @param major      major number of beacon you want to request information about
     * @param minor      minor number of beacon you want to request information about
     * @param callback   {@link CloudCallback} called on success or failure with proper data
     */
    public void fetchBeaconDetails(UUID uuid, int major, int minor, CloudCallback<BeaconInfo> callback) {
        // Capacity 30 is only an initial size; a 36 character UUID plus major and minor makes the
        // builder grow, which is harmless.
        StringBuilder sb = new StringBuilder(30);
        // Upper case UUID joined by colons, for example
        // "B9407F30-F5F8-466E-AFF9-25556B57FE6D:1:2".
        sb.append(uuid.toString().toUpperCase());
        sb.append(':');
        sb.append(major);
        sb.append(':');
        sb.append(minor);

        cloudApi.beaconDetails(sb.toString(), wrap(callback));
    }

    /**
     * Fetches and returns information about <strong>Estimote Nearable</strong>.
     * In order to identify <strong>Estimote Nearable</strong> you need to provide its identifier.
     *
     * @param identifier {@link String} identifier of Nearable you want to request information about
     * @param callback   {@link CloudCallback} called on success or failure with proper data
     */
    public void fetchNearableDetails(String identifier, CloudCallback<NearableInfo> callback) {
        cloudApi.nearableDetails(identifier, wrap(callback));
    }

    /**
     * Fetches and returns information about <strong>IoT device</strong>.
     *
     * @param identifier {@link DeviceId} for which you want to request information about status and settings
     * @param callback   {@link CloudCallback} called on success or failure with proper data
     */
    public void fetchDeviceDetails(DeviceId identifier, CloudCallback<Device> callback) {
        cloudApi.deviceDetails(identifier.toHexString(), wrap(callback));
    }

    /**
     * Sends the settings as pending settings for one device; the request body is a JSON array
     * holding a single device object.
     */
    public void updateDeviceSettings(DeviceId identifier, Device.Settings settings, CloudCallback<Device> callback) {
        // A fresh adapter with the same configuration as the client's, so the tree serialises the
        // same way the converter would.
        final Gson gson = InternalEstimoteCloud.createCommonGsonAdapter();
        List<Device> deviceList = new ArrayList<>();
        Device device = new Device();
        // The identifier is carried both in the URL path and inside the body.
        device.identifier = identifier;
        device.pendingSettings = settings;
        deviceList.add(device);
        cloudApi.updateDeviceSettings(identifier.toHexString(), gson.toJsonTree(deviceList), wrap(callback));
    }
}
