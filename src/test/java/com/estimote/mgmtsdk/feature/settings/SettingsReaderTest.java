/*
 * One test connects a packet device and commits major 402, minor 7 and smart power mode in a
 * single edit. It waits until the device and the cloud hold them, then reads major, minor and name
 * back with one SettingsReader call. The result map is keyed by the labels passed to get.
 */
package com.estimote.mgmtsdk.feature.settings;

import com.estimote.mgmtsdk.connection.api.DeviceConnection;
import com.estimote.mgmtsdk.connection.api.DeviceRun;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import standins.cloud.CloudStandIn.Seed;
import standins.device.Host;
import standins.device.PacketDevice;

import static org.junit.Assert.assertEquals;

/**
 * Several settings at once: a batch edit through SettingsEditor, read back through SettingsReader.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsReaderTest {

    @Rule
    public final DeviceRun run = new DeviceRun();



    @Test
    public void aBatchEditReachesDeviceAndCloudAndTheReaderReadsItBack() {
        PacketDevice device = new PacketDevice(Seed.DEVICE_ID, "D0:0F:1E:2D:3C:4B", Seed.DEVICE_AUTH_KEY);
        DeviceConnection connection = run.connected(device);

        DeviceRun.Result<Object> committed = new DeviceRun.Result<>();
        connection.edit()
                .set(connection.settings.beacon.major(), 402)
                .set(connection.settings.beacon.minor(), 7)
                .set(connection.settings.power.smartPowerMode(), true)
                .commit(committed);
        // get() takes the commit's result; a failed commit would surface here before any device
        // check.
        committed.get();
        // The wait is on minor; major and smart power mode are then checked without waiting.
        Host.runUntil(() -> Integer.valueOf(7).equals(device.get(SettingId.IBEACON_MINOR)));
        assertEquals(Integer.valueOf(402), device.get(SettingId.IBEACON_MAJOR));
        assertEquals(Boolean.TRUE, device.get(SettingId.SMART_POWER_MODE_ENABLE));
        // The cloud's copy of the device is updated apart from the device itself, so its JSON is
        // polled until major 402 shows.
        Host.runUntil(() -> run.cloud.device(Seed.DEVICE_ID).toString().contains("\"major\":402"));

        DeviceRun.Result<Map<Object, Object>> read = new DeviceRun.Result<>();
        new SettingsReader(connection)
                .get("major", connection.settings.beacon.major())
                .get("minor", connection.settings.beacon.minor())
                .get("name", connection.settings.deviceInfo.name())
                .read(read);

        // The name Entrance is not set by the edit, so it is the device's own name read back
        // unchanged.
        assertEquals(Map.of("major", 402, "minor", 7, "name", "Entrance"), read.get());
    }
}
