package com.estimote.mgmtsdk.connection.api;

import android.content.Context;

import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.coresdk.service.BeaconServiceClient;
import com.estimote.coresdk.service.BeaconServiceMessenger;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionProviderService;
import com.estimote.mgmtsdk.feature.settings.DeviceSetting;
import com.estimote.mgmtsdk.feature.settings.ReadableDeviceSetting;
import com.estimote.mgmtsdk.feature.settings.SettingCallback;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standins.ble.BleBeacon;
import standins.cloud.CloudStandIn;
import standins.cloud.CloudStandIn.Seed;
import standins.device.DeviceStandIn;
import standins.device.Host;

/**
 * A run of device jobs as an app does them: the SDK signed in against the cloud stand-in, the
 * connection service bound through DeviceConnectionProvider, devices found by the scanning
 * service in their advertisements, and waits on the main looper for the SDK's answers.
 */
public final class DeviceRun extends ExternalResource {

    public Context context;
    public CloudStandIn cloud;
    public DeviceConnectionProvider provider;

    /** Starts the run (as a test rule, before each test). */
    public DeviceRun start() {
        // Order counts: the cloud runs and the SDK points at it before initialize, and the service
        // is served before the provider binds it.
        context = RuntimeEnvironment.getApplication();
        cloud = CloudStandIn.start();
        cloud.pointSdkHere();
        EstimoteSDK.initialize(context, Seed.APP_ID, Seed.APP_TOKEN);
        // Without this, connectToService would never report the service bound.
        Host.serveBoundService(DeviceConnectionProviderService.class);
        provider = new DeviceConnectionProvider(context);
        final boolean[] bound = {false};
        provider.connectToService(new DeviceConnectionProvider.ConnectionProviderCallback() {
            @Override
            public void onConnectedToService() {
                bound[0] = true;
            }
        });
        // The bind answers on the main looper; the test starts only once it has.
        Host.runUntil(() -> bound[0]);
        return this;
    }

    public void stop() {
        // The provider goes first, so no connection is still using the cloud when it stops.
        provider.destroy();
        cloud.stop();
    }

    @Override
    protected void before() {
        start();
    }

    @Override
    protected void after() {
        stop();
    }

    /**
     * The ConfigurableDevice the scanning service reports for the device: the app binds
     * BeaconService, asks it to scan for configurable devices and takes the first it reports
     * while the device advertises.
     */
    public static ConfigurableDevice scan(DeviceStandIn device) {
        final BeaconServiceClient scanner = new BeaconServiceClient().bind();
        BleBeacon beacon = device.beacon();
        // Scanning starts before advertising so the first advertisement is already heard.
        scanner.send(BeaconServiceMessenger.MSG_START_CONFIGURABLE_DEVICES_SCANNING);
        beacon.startAdvertising(100);
        try {
            // If passTimeUntil returns with nothing reported, get(0) on the empty list throws
            // IndexOutOfBoundsException.
            scanner.passTimeUntil(10_000, () -> !found(scanner).isEmpty());
            return found(scanner).get(0);
        } finally {
            beacon.stopAdvertising();
            scanner.send(BeaconServiceMessenger.MSG_STOP_CONFIGURABLE_DEVICES_SCANNING);
            scanner.unbindAndDestroy();
        }
    }

    /**
     * Gathers the devices of every scan reply in reply order; a device reported twice appears
     * twice.
     */
    private static List<ConfigurableDevice> found(BeaconServiceClient scanner) {
        List<ConfigurableDevice> devices = new ArrayList<>();
        for (BeaconServiceClient.Reply reply : scanner.replies(BeaconServiceMessenger.MSG_RESPONSE_CONFIGURABLE_DEVICES_SCAN)) {
            devices.addAll(reply.<ConfigurableDevice>list(BeaconServiceMessenger.RANGING_RESULT_KEY));
        }
        return devices;
    }

    /** The device found by its advertisement, connected through getConnection. */
    public DeviceConnection connected(DeviceStandIn device) {
        DeviceConnection connection = provider.getConnection(scan(device));
        DeviceConnectionException failure = connect(connection);
        if (failure != null) {
            throw new AssertionError("not connected: " + failure.getMessage(), failure);
        }
        return connection;
    }

    /** Reads a setting and waits for its value. */
    public static <T> T read(ReadableDeviceSetting<T> setting) {
        Result<T> result = new Result<>();
        setting.get(result);
        return result.get();
    }

    /** Writes a setting and waits until it is written. */
    public static <T> T write(DeviceSetting<T> setting, T value) {
        Result<T> result = new Result<>();
        setting.set(value, result);
        return result.get();
    }

    /** Connects and waits: null when connected, else the failure. */
    public static DeviceConnectionException connect(DeviceConnection connection) {
        final Result<Void> result = new Result<>();
        connection.connect(new DeviceConnectionCallback() {
            @Override
            public void onConnected() {
                result.onSuccess(null);
            }

            // Ignored: only the first outcome of connect matters here.
            @Override
            public void onDisconnected() {
            }

            @Override
            public void onConnectionFailed(DeviceConnectionException exception) {
                result.onFailure(exception);
            }
        });
        // Null when connected, else the failure.
        return result.await().failure;
    }

    /** A callback to wait on: the first answer counts, later ones are counted. */
    public static final class Result<T> implements SettingCallback<T> {
        public T value;
        public DeviceConnectionException failure;
        public int answers;

        @Override
        public void onSuccess(T value) {
            // Only the first answer is kept; later ones just raise answers, so a late success
            // cannot hide an earlier failure.
            if (answers++ == 0) {
                this.value = value;
            }
        }

        @Override
        public void onFailure(DeviceConnectionException exception) {
            if (answers++ == 0) {
                failure = exception;
            }
        }

        public Result<T> await() {
            // Waits on the main looper until at least one answer has come.
            Host.runUntil(() -> answers > 0);
            return this;
        }

        /** The value; fails when the answer was a failure. */
        public T get() {
            await();
            // A failure ends the test; a success may still hold null, as for Void.
            if (failure != null) {
                throw new AssertionError("failed: " + failure.getMessage(), failure);
            }
            return value;
        }
    }
}
