/*
 * Checks the two ways a characteristic-protocol beacon authenticates, chosen by its firmware
 * version, and ends each with a settings write read back from the device. setUp registers a
 * CharacteristicDevice with the CloudStandIn under the seeded owner email, so the signed-in
 * account owns it. The DeviceRun rule has already started the cloud by then.
 */
package com.estimote.mgmtsdk.connection.protocol.characteristic;

import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.coresdk.recognition.packets.DeviceType;
import com.estimote.mgmtsdk.connection.api.DeviceConnection;
import com.estimote.mgmtsdk.connection.api.DeviceRun;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.cloud.CloudStandIn.Seed;
import standins.device.CharacteristicDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A beacon of the characteristic protocol authenticates by its firmware: through the cloud from
 * 3.2 on, by the key exchange without the cloud before; either way its settings can then be written.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassicAuthenticatorTest {

    private static final String MAC = "D0:11:22:33:44:55";
    @Rule
    public final DeviceRun run = new DeviceRun();
    private CharacteristicDevice device;

    @Before
    public void setUp() {
        device = new CharacteristicDevice(MAC, "a0a1a2a3a4a5a6a7a8a9aaabacadaeaf").registerIn(run.cloud, Seed.OWNER_EMAIL);
    }


    @Test
    public void firmwareFrom32OnIsAuthenticatedThroughTheCloud() {
        ConfigurableDevice found = DeviceRun.scan(device);
        assertEquals(DeviceType.PROXIMITY_BEACON, found.type);
        DeviceConnection connection = run.provider.getConnection(found);
        assertNull(DeviceRun.connect(connection));

        // The authorize path holds the MAC in lower case without colons; a 200 there shows that
        // the device's default firmware took the cloud path.
        assertEquals(200, run.cloud.requests("POST", "/v1/beacons/d01122334455/authorize").get(0).status);
        // Writing major 120 and then reading it from the device shows the connection can write
        // settings after cloud authorization.
        DeviceRun.write(connection.settings.beacon.major(), 120);
        assertEquals(Integer.valueOf(120), device.get(SettingId.IBEACON_MAJOR));
    }

    @Test
    public void olderFirmwareIsAuthenticatedByTheKeyExchangeWithoutTheCloud() {
        // A3.1.0 is below 3.2, so connect must use the key exchange instead of the cloud.
        device.firmware("A3.1.0");

        DeviceConnection connection = run.connected(device);

        // No recorded request under /v1/beacons/ shows the cloud was never asked to authorize this
        // beacon.
        assertTrue(run.cloud.requests("POST", "/v1/beacons/").isEmpty());
        DeviceRun.write(connection.settings.beacon.minor(), 7);
        assertEquals(Integer.valueOf(7), device.get(SettingId.IBEACON_MINOR));
    }
}
