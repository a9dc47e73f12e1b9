/*
 * Runs the bulk updater over scans of simulated beacons backed by the simulated cloud and checks
 * which devices it touches and what ends up on them. The first test offers three devices. Only one
 * is owned and has work to do, and it must receive its pending cloud setting, the custom setting
 * and a firmware update, while the other two get no status report. The second test makes the
 * custom commit fail with no retries and expects the device to end FAILED and disconnected. Each
 * test feeds the same scan through onDevicesFound repeatedly inside Host.runUntil until the
 * expected status appears.
 */
package com.estimote.mgmtsdk.feature.bulk_updater;

import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.common.exception.EstimoteException;
import com.estimote.coresdk.common.internal.time.SystemTime;
import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.mgmtsdk.connection.api.DeviceConnectionProvider;
import com.estimote.mgmtsdk.connection.api.DeviceRun;
import com.estimote.mgmtsdk.feature.fu.FirmwareRun;
import com.estimote.mgmtsdk.feature.settings.DeviceSetting;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standins.cloud.CloudStandIn.Seed;
import standins.device.Host;
import standins.device.PacketDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class BulkUpdaterTest {

    /**
     * Identifier of the device that should be updated; report lines start with it because the
     * callback prints deviceId in hex.
     */
    private static final String UPDATED_ID = "2f1e2d3c4b5a69788796a5b4c3d2e1f2";
    /**
     * Auth key used by both devices added under the owner in the first test, and by their
     * simulated devices.
     */
    private static final String KEY = "00112233445566778899aabbccddeeff";

    @Rule
    public final DeviceRun run = new DeviceRun();

    @Test
    public void ownedDeviceGetsItsPendingSettingsTheCustomOnesAndItsFirmwareOthersAreLeftAlone() {
        // Owned, automatic firmware update on, a major waiting in the run.cloud.
        run.cloud.addDevice(Seed.OWNER_EMAIL, KEY, "{\"identifier\": \"" + UPDATED_ID + "\", \"hardware_revision\": \"F3.3\","
                + " \"status_report\": {\"firmware_version\": \"4.12.0\"},"
                + " \"settings\": {\"general\": {\"automatic_firmware_update_enabled\": true}},"
                + " \"pending_settings\": {\"advertisers\": {\"ibeacon\": [{\"index\": 1, \"major\": 777}]}}}");
        PacketDevice updated = new PacketDevice(UPDATED_ID, "D0:0F:1E:2D:3C:11", KEY);
        // The seed's other account owns this one.
        PacketDevice notOwned = new PacketDevice(Seed.OTHER_DEVICE_ID, "D0:0F:1E:2D:3C:22", "fedcba9876543210fedcba9876543210");
        // Owned, automatic firmware update on, but no firmware is listed for its hardware: nothing to do.
        String noFirmwareId = "3f1e2d3c4b5a69788796a5b4c3d2e1f3";
        run.cloud.addDevice(Seed.OWNER_EMAIL, KEY, "{\"identifier\": \"" + noFirmwareId + "\", \"hardware_revision\": \"X9.9\","
                + " \"status_report\": {\"firmware_version\": \"4.12.0\"},"
                + " \"settings\": {\"general\": {\"automatic_firmware_update_enabled\": true}}}");
        PacketDevice noFirmware = new PacketDevice(noFirmwareId, "D0:0F:1E:2D:3C:33", KEY);
        // DeviceRun.scan turns each simulated device into the ConfigurableDevice a scan would
        // yield; the same list is fed on every pass.
        List<ConfigurableDevice> scan = Arrays.asList(DeviceRun.scan(updated), DeviceRun.scan(notOwned), DeviceRun.scan(noFirmware));

        // The updater's clock, moved by the test.
        final long[] now = {1_000_000};
        SystemTime clock = new SystemTime() {
            @Override
            public long getCurrentEpochTime() {
                return now[0];
            }
        };
        // A minor for every device updated.
        Map<DeviceSetting, Object> custom = Collections.<DeviceSetting, Object>singletonMap(
                run.provider.getConnection(scan.get(0)).settings.beacon.minor(), 55);
        // Firmware update on, one retry, a 60-second timeout and a five-minute interval between
        // cloud fetches.
        BulkUpdater bulkUpdater = new BulkUpdaterBuilder(InternalEstimoteCloud.getInstance(), clock, new DeviceConnectionProvider(run.context))
                .withFirmwareUpdate().withCustomSettings(custom).withRetryCount(1).withTimeout(60_000)
                .withCloudFetchInterval(5, TimeUnit.MINUTES).build();
        final List<String> reports = new ArrayList<>();
        bulkUpdater.start(new BulkUpdater.BulkUpdaterCallback() {
            @Override
            public void onDeviceStatusChange(ConfigurableDevice device, BulkUpdater.Status status, String message) {
                reports.add(device.deviceId.toHexString() + " " + status);
            }

            @Override
            public void onFinished() {
                reports.add("finished");
            }

            @Override
            public void onError(EstimoteException exception) {
                reports.add("error " + exception.getMessage());
            }
        });
        // The app feeds each scan's configurable devices.
        Host.runUntil(() -> {
            // Each pass re-delivers the scan and runs any services started since the last pass,
            // until the updated device reports SUCCEED.
            bulkUpdater.onDevicesFound(scan);
            FirmwareRun.runStartedServices();
            return reports.contains(UPDATED_ID + " SUCCEED");
        });
        // Moves the clock 60 seconds, less than the five-minute fetch interval, and feeds the scan
        // once more; the exact report list shows that this pass adds no status change for any
        // device.
        now[0] += 60_000;
        bulkUpdater.onDevicesFound(scan);
        bulkUpdater.destroy();

        // Exactly these four reports in this order: the updated device goes from PENDING_UPDATE
        // through UPDATING to SUCCEED, and no line names the other two devices.
        assertEquals(Arrays.asList(UPDATED_ID + " PENDING_UPDATE", UPDATED_ID + " UPDATING", UPDATED_ID + " SUCCEED", "finished"), reports);
        assertEquals(Integer.valueOf(777), updated.get(SettingId.IBEACON_MAJOR));
        assertEquals(Integer.valueOf(55), updated.get(SettingId.IBEACON_MINOR));
        // The updater must not fetch the not-owned device's record from the cloud at all.
        assertEquals(Collections.emptyList(), run.cloud.requests("GET", "/v2/devices/" + Seed.OTHER_DEVICE_ID));
    }

    @Test
    public void aDeviceWhoseCustomSettingsAreRefusedIsLeftDisconnected() {
        // This record has no automatic firmware update, and the builder below has no firmware
        // option, so only settings are at stake.
        run.cloud.addDevice(Seed.OWNER_EMAIL, KEY, "{\"identifier\": \"" + UPDATED_ID + "\", \"hardware_revision\": \"F3.3\","
                + " \"status_report\": {\"firmware_version\": \"4.12.0\"},"
                + " \"pending_settings\": {\"advertisers\": {\"ibeacon\": [{\"index\": 1, \"major\": 777}]}}}");
        PacketDevice device = new PacketDevice(UPDATED_ID, "D0:0F:1E:2D:3C:11", KEY);
        List<ConfigurableDevice> scan = Collections.singletonList(DeviceRun.scan(device));
        // The device takes no minor of 0, so the commit fails.
        Map<DeviceSetting, Object> custom = Collections.<DeviceSetting, Object>singletonMap(
                run.provider.getConnection(scan.get(0)).settings.beacon.minor(), 0);
        BulkUpdater bulkUpdater = new BulkUpdaterBuilder(InternalEstimoteCloud.getInstance(), new SystemTime(), new DeviceConnectionProvider(run.context))
                .withCustomSettings(custom).withRetryCount(0).build();
        final List<String> reports = new ArrayList<>();
        bulkUpdater.start(new BulkUpdater.BulkUpdaterCallback() {
            @Override
            public void onDeviceStatusChange(ConfigurableDevice device, BulkUpdater.Status status, String message) {
                reports.add(status.toString());
            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onError(EstimoteException exception) {
                reports.add("error " + exception.getMessage());
            }
        });
        // The check comes before the feed, so no further scan is delivered once FAILED has been
        // reported.
        Host.runUntil(() -> {
            if (reports.contains("FAILED")) {
                return true;
            }
            bulkUpdater.onDevicesFound(scan);
            return false;
        });
        bulkUpdater.destroy();

        assertEquals(Arrays.asList("PENDING_UPDATE", "UPDATING", "FAILED"), reports);
        // After the failed commit, the updater must have dropped its link to the device.
        assertFalse(device.isConnected());
    }
}
