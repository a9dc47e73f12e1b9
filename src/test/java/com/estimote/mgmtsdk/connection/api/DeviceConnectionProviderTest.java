package com.estimote.mgmtsdk.connection.api;

import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.coresdk.recognition.packets.DeviceType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.cloud.CloudStandIn.Seed;
import standins.device.Host;
import standins.device.PacketDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionProviderTest {

    private DeviceRun run;
    private PacketDevice device;

    @Before
    public void setUp() {
        run = new DeviceRun();
        device = new PacketDevice(Seed.DEVICE_ID, "D0:0F:1E:2D:3C:4B", Seed.DEVICE_AUTH_KEY);
    }

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void connectAuthenticatesThroughTheCloudAndReportsTheDevicesSettingsTheCloudLacks() {
        ConfigurableDevice found = DeviceRun.scan(device);
        assertEquals(DeviceType.LOCATION_BEACON, found.type);

        DeviceConnection connection = run.provider.getConnection(found);
        assertNull(DeviceRun.connect(connection));

        assertTrue(connection.isConnected());
        assertEquals(204, run.cloud.requests("POST", "/v1/devices/" + Seed.DEVICE_ID + "/auth/verify_challenge_response").get(0).status);
        // The seed record has no Eddystone-URL advertiser: the device's own goes to the cloud.
        Host.runUntil(() -> run.cloud.device(Seed.DEVICE_ID).toString().contains("\"url\":\"https://example.com\""));
    }
}
