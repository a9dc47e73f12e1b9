/*
 * Firmware check and update run through a connected DeviceConnection for three kinds of device,
 * with FirmwareRun doing the waiting and running the DFU service the update starts. Each test
 * builds a device and gets a connection from the DeviceRun rule. It then checks the check's
 * answer, the order of the update's phases, and what the device or cloud holds afterwards. The
 * nearable test builds its connection by hand and expects both calls to fail with "Unsupported".
 */
package com.estimote.mgmtsdk.feature.fu;

import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.coresdk.recognition.packets.DeviceType;
import com.estimote.mgmtsdk.connection.api.DeviceConnection;
import com.estimote.mgmtsdk.connection.api.DeviceRun;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;
import com.estimote.mgmtsdk.feature.settings.mapping.Version;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.cloud.CloudStandIn.Seed;
import standins.device.CharacteristicDevice;
import standins.device.NearableDevice;
import standins.device.PacketDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** DeviceConnection.checkForFirmwareUpdate and updateDevice on each kind of device. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    /**
     * The rule gives each test its cloud (run.cloud) and connection provider (run.provider), and
     * connected(device) hands back a connection to the device.
     */
    @Rule
    public final DeviceRun run = new DeviceRun();

    @Test
    public void packetDeviceGetsBootloaderAndApplicationThroughDfu() {
        PacketDevice device = new PacketDevice(Seed.DEVICE_ID, "D0:0F:1E:2D:3C:4B", Seed.DEVICE_AUTH_KEY);
        // The device reports bootloader 4.0.0 before connecting, and the test then expects a
        // bootloader upload ahead of the application.
        device.set(SettingId.BOOTLOADER_VERSION, new Version(4, 0, 0));
        DeviceConnection connection = run.connected(device);

        // The number is the cloud's firmware, since FirmwareRun.check prints the callback's
        // firmware.software.
        assertEquals("needs update 4.13.2", FirmwareRun.check(connection));

        FirmwareRun.Update update = FirmwareRun.update(connection);
        // A null failure means onSuccess, not onFailure, ended the wait.
        assertNull(update.failure);
        // The bootloader first; the device reauthorized (a second challenge exchange); the app.
        assertEquals(update.phases.indexOf("Uploading bootloader") + 1, update.phases.indexOf("Uploading firmware"));
        // Every challenge response POSTed to the cloud during the test counts here, the one from
        // the first connect included.
        assertEquals(2, run.cloud.requests("POST", "/v1/devices/" + Seed.DEVICE_ID + "/auth/verify_challenge_response").size());
        // Once the update has finished, the connection no longer reports itself connected.
        assertFalse(connection.isConnected());
    }

    @Test
    public void characteristicDeviceIsFlushedOverTheAirAndGetsItsPropertiesBack() {
        CharacteristicDevice device = new CharacteristicDevice("D0:11:22:33:44:66", "a0a1a2a3a4a5a6a7a8a9aaabacadaeaf")
                .bootloader("B1.4");
        // A3.1.2 is older than the cloud's A3.2.0, which the check below reports.
        device.firmware("A3.1.2");
        // The device is registered under the seed owner before connecting, with a major of 123
        // that must survive the update.
        device.set(SettingId.IBEACON_MAJOR, 123).registerIn(run.cloud, Seed.OWNER_EMAIL);
        DeviceConnection connection = run.connected(device);

        assertEquals("needs update A3.2.0", FirmwareRun.check(connection));

        FirmwareRun.Update update = FirmwareRun.update(connection);
        assertNull(update.failure);
        // Bootloader (the rescue image) first, then the application; the device runs it now and
        // holds the major it had, which the update for 3.1 firmware overwrites before erasing.
        assertEquals(update.phases.indexOf("Flushing bootloader") + 1, update.phases.indexOf("Flushing beacon's firmware"));
        // After the update the device's version prints without its letter prefix, as
        // Version.toString gives it.
        assertEquals("3.2.0", device.firmware().toString());
        assertEquals(Integer.valueOf(123), device.get(SettingId.IBEACON_MAJOR));
    }

    @Test
    public void nearableAnswersUnsupported() {
        NearableDevice sticker = new NearableDevice(Seed.NEARABLE_ID, "E0:1F:2E:3D:4C:5B");
        // The connection is built from a ConfigurableDevice made by hand with empty version
        // strings, so no scan is needed.
        DeviceConnection connection = run.provider.getConnection(
                new ConfigurableDevice(DeviceType.NEARABLE, sticker.deviceId, sticker.macAddress, "", ""));
        // A null result is how a successful connect shows in these tests, so the failures below
        // come from the firmware calls.
        assertNull(DeviceRun.connect(connection));

        assertEquals("error Unsupported", FirmwareRun.check(connection));
        assertEquals("Unsupported", FirmwareRun.update(connection).failure.getMessage());
    }
}
