package com.estimote.mgmtsdk.feature.fu;

import com.estimote.mgmtsdk.connection.api.DeviceConnection;
import com.estimote.mgmtsdk.connection.api.DeviceRun;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;
import com.estimote.mgmtsdk.feature.settings.mapping.Version;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.cloud.CloudStandIn.Seed;
import standins.device.PacketDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** DeviceConnection.checkForFirmwareUpdate and updateDevice on each kind of device. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    @Rule
    public final DeviceRun run = new DeviceRun();

    @Test
    public void packetDeviceGetsBootloaderAndApplicationThroughDfu() {
        PacketDevice device = new PacketDevice(Seed.DEVICE_ID, "D0:0F:1E:2D:3C:4B", Seed.DEVICE_AUTH_KEY);
        device.set(SettingId.BOOTLOADER_VERSION, new Version(4, 0, 0));
        DeviceConnection connection = run.connected(device);

        assertEquals("needs update 4.13.2", FirmwareRun.check(connection));

        FirmwareRun.Update update = FirmwareRun.update(connection);
        assertNull(update.failure);
        // The bootloader first; the device reauthorized (a second challenge exchange); the app.
        assertEquals(update.phases.indexOf("Uploading bootloader") + 1, update.phases.indexOf("Uploading firmware"));
        assertEquals(2, run.cloud.requests("POST", "/v1/devices/" + Seed.DEVICE_ID + "/auth/verify_challenge_response").size());
        assertFalse(connection.isConnected());
    }
}
