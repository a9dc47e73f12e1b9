/*
 * DeviceFirmwareUpdaterAdapter is exercised directly, with no device connection: checkFirmware
 * against the cloud's newest firmware, and updateFirmware's two failure paths. The first failure
 * is a listed file the cloud can't serve; the second is a package with no application image, which
 * fails in DFU. setUp starts the cloud, points the SDK at it and initializes EstimoteSDK with the
 * seed app before building the adapter, and tearDown stops the cloud. Each wait is a
 * CloudResult.idleUntil loop, and the update's loop also runs started services so the DFU service
 * gets to run.
 */
package com.estimote.mgmtsdk.feature.fu.dfu;

import com.estimote.coresdk.cloud.CloudResult;
import com.estimote.coresdk.cloud.model.DeviceFirmware;
import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.coresdk.recognition.packets.DeviceType;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.api.DeviceConnection;
import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternal;
import com.estimote.mgmtsdk.feature.fu.FirmwareRun;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.cloud.CloudStandIn;
import standins.cloud.CloudStandIn.Seed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The packet devices' firmware check and the update's failures (download, DFU). */
@RunWith(RobolectricTestRunner.class)
public class DeviceFirmwareUpdaterAdapterTest {

    /**
     * The seed's device id, used by every check and update here.
     */
    private static final DeviceId DEVICE = DeviceId.fromString(Seed.DEVICE_ID);

    private CloudStandIn cloud;
    private DeviceFirmwareUpdaterAdapter updater;

    @Before
    public void setUp() {
        cloud = CloudStandIn.start();
        // The SDK is pointed at the cloud before EstimoteSDK.initialize, so the adapter built
        // after it sends its cloud calls there.
        cloud.pointSdkHere();
        EstimoteSDK.initialize(RuntimeEnvironment.getApplication(), Seed.APP_ID, Seed.APP_TOKEN);
        updater = new DeviceFirmwareUpdaterAdapter(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void checkComparesTheDeviceWithTheCloudsNewestFirmware() {
        Check upToDate = new Check();
        // A device on 4.13.2 matches the cloud's newest application, so it is up to date.
        updater.checkFirmware(DEVICE, new DeviceFirmware("4.13.2", "F3.3", "4.1.0"), upToDate);
        CloudResult.idleUntil(() -> upToDate.result != null);
        assertEquals("up to date 4.13.2", upToDate.result);

        Check older = new Check();
        // A device on 4.12.0 needs an update, and the answer names 4.13.2, so Check prints the
        // cloud's version, not the one passed in.
        updater.checkFirmware(DEVICE, new DeviceFirmware("4.12.0", "F3.3", "4.1.0"), older);
        CloudResult.idleUntil(() -> older.result != null);
        assertEquals("needs update 4.13.2", older.result);
    }

    @Test
    public void failedDownloadFailsTheUpdate() {
        // Only a listing is added here, with no file behind it, so fetching the tar fails before
        // any DFU starts.
        listFirmware("F3.3-4.14.0.tar");

        DeviceConnectionException failure = update().failure;
        assertTrue(failure.getMessage(), failure.getMessage().contains("Could not download firmwares"));
    }

    @Test
    public void dfuErrorFailsTheUpdate() {
        // This tar holds a manifest and an init packet but no application image, so the download
        // succeeds and the failure comes from DFU.
        JsonObject noImage = new JsonObject();
        noImage.addProperty("manifest.json", "{}");
        noImage.addProperty("application.dat", "init application 4.14.0");
        cloud.addFile("F3.3-4.14.0.tar", CloudStandIn.tar(noImage));
        listFirmware("F3.3-4.14.0.tar");

        DeviceConnectionException failure = update().failure;
        assertTrue(failure.getMessage(), failure.getMessage().contains("Error code: 2"));
    }

    private void listFirmware(String file) {
        // The listing offers 4.14.0 for hardware F3.3, newer than the device's 4.12.0, so the
        // update has a file to fetch from /files/ on the cloud.
        cloud.addFirmwareV2("{\"hardware\": \"F3.3\", \"version\": \"4.14.0\", \"location\": \"{base}/files/" + file + "\","
                + " \"bootloader_version\": \"4.1.0\", \"firmware_app_version\": \"4.14.0\"}");
    }

    /** Updates the seed's device from 4.12.0 (its bootloader is current), running the DFU service it starts. */
    private Update update() {
        // The bootloader version 4.1.0 matches the listing's bootloader_version.
        ConfigurableDevice device = new ConfigurableDevice(DeviceType.LOCATION_BEACON, DEVICE,
                MacAddress.fromString("c0ffeec0ffee"), "4.12.0", "4.1.0");
        Update update = new Update();
        updater.updateFirmware(new DeviceConnectionInternal(device), new DeviceFirmware("4.12.0", "F3.3", "4.1.0"), update);
        // The DFU service only runs when runStartedServices is called, so every idle pass calls it
        // until a callback sets done.
        CloudResult.idleUntil(() -> {
            FirmwareRun.runStartedServices();
            return update.done;
        });
        return update;
    }

    /**
     * Holds the text of whichever check callback fired; it is volatile because the idle loop reads
     * it while waiting.
     */
    private static class Check implements DeviceConnection.CheckFirmwareCallback {
        volatile String result;

        @Override
        public void onDeviceUpToDate(DeviceFirmware firmware) {
            result = "up to date " + firmware.application;
        }

        @Override
        public void onDeviceNeedsUpdate(DeviceFirmware firmware) {
            result = "needs update " + firmware.application;
        }

        @Override
        public void onError(DeviceConnectionException e) {
            result = "error " + e.getMessage();
        }
    }

    /**
     * Progress is ignored; only the end matters. done is volatile and written after failure, so
     * when the wait sees done true, failure is visible too.
     */
    private static class Update implements DeviceConnection.FirmwareUpdateCallback {
        volatile boolean done;
        DeviceConnectionException failure;

        @Override
        public void onSuccess() {
            done = true;
        }

        @Override
        public void onProgress(float progress, String phase) {
        }

        @Override
        public void onFailure(DeviceConnectionException e) {
            failure = e;
            done = true;
        }
    }
}
