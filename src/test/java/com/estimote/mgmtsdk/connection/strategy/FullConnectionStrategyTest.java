/*
 * Each test scans a PacketDevice, connects it through getConnection under the DeviceRun rule, and
 * checks which exception the connect returns. It also checks what the device and the CloudStandIn
 * saw. Ownership and whether the device exists are settled by cloud requests. The key is settled
 * by the device's own check, and reachability by the connect timeout.
 */
package com.estimote.mgmtsdk.connection.strategy;

import com.estimote.mgmtsdk.common.exceptions.DeviceAuthenticationException;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.common.exceptions.NotOwnerException;
import com.estimote.mgmtsdk.connection.api.DeviceConnection;
import com.estimote.mgmtsdk.connection.api.DeviceRun;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.cloud.CloudStandIn.Seed;
import standins.device.PacketDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * How a full connection fails: each step (cloud verification, the Bluetooth link, authentication)
 * ends the connect with its own exception and leaves the connection disconnected.
 */
@RunWith(RobolectricTestRunner.class)
public class FullConnectionStrategyTest {

    @Rule
    public final DeviceRun run = new DeviceRun();



    @Test
    public void anotherAccountsDeviceIsRefusedAsNotOwnedBeforeAnyBluetooth() {
        // Seeded under another account, with a key other than the seeded one.
        PacketDevice other = new PacketDevice(Seed.OTHER_DEVICE_ID, "D0:1F:1E:2D:3C:4C", "fedcba9876543210fedcba9876543210");

        DeviceConnection connection = run.provider.getConnection(DeviceRun.scan(other));
        DeviceConnectionException failure = DeviceRun.connect(connection);

        assertTrue(failure instanceof NotOwnerException);
        assertFalse(connection.isConnected());
        // other.isConnected() is false, so the refusal came from the cloud before any link to the
        // device was made.
        assertFalse(other.isConnected());
    }

    @Test
    public void aDeviceTheCloudDoesNotKnowIsRefused() {
        PacketDevice unknown = new PacketDevice("00112233445566778899aabbccddeeff", "D0:2F:1E:2D:3C:4D", Seed.DEVICE_AUTH_KEY);

        DeviceConnectionException failure = DeviceRun.connect(run.provider.getConnection(DeviceRun.scan(unknown)));

        // An unknown id yields the base class, not a subclass; the 404 on the v2 device lookup is
        // the cloud answer it comes from.
        assertEquals(DeviceConnectionException.class, failure.getClass());
        assertEquals(404, run.cloud.requests("GET", "/v2/devices/00112233445566778899aabbccddeeff").get(0).status);
    }

    @Test
    public void aDeviceAnsweringUnderAnotherKeyFailsAuthentication() {
        // The cloud holds the seeded key for this id, so a device answering under a different key
        // fails the check.
        PacketDevice device = new PacketDevice(Seed.DEVICE_ID, "D0:0F:1E:2D:3C:4B", "00000000000000000000000000000000");

        DeviceConnection connection = run.provider.getConnection(DeviceRun.scan(device));
        DeviceConnectionException failure = DeviceRun.connect(connection);

        assertTrue(failure instanceof DeviceAuthenticationException);
        assertFalse(connection.isConnected());
        // The cloud was never asked to verify a device that failed its own check.
        assertTrue(run.cloud.requests("POST", "/v1/devices/" + Seed.DEVICE_ID + "/auth/verify_challenge_response").isEmpty());
    }

    @Test
    public void aDeviceOutOfRangeTimesOut() {
        PacketDevice device = new PacketDevice(Seed.DEVICE_ID, "D0:0F:1E:2D:3C:4B", Seed.DEVICE_AUTH_KEY);
        DeviceConnection connection = run.provider.getConnection(DeviceRun.scan(device));
        // Going out of range after the scan means the device was found but no link can be made, so
        // connect ends with the timeout message.
        device.outOfRange();

        DeviceConnectionException failure = DeviceRun.connect(connection);

        assertEquals("Timeout while connecting to beacon", failure.getMessage());
        assertFalse(connection.isConnected());
    }
}
