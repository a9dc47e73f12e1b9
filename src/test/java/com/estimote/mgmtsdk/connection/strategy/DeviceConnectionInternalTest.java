/*
 * Checks that an operation on a connection ends exactly once when the link drops while the
 * operation is in flight. The test reads the major and lets the request go out. It then
 * disconnects the device and runs the clock past the operation's timeout.
 */
package com.estimote.mgmtsdk.connection.strategy;

import android.os.Looper;

import com.estimote.mgmtsdk.common.exceptions.NotConnectedException;
import com.estimote.mgmtsdk.connection.api.DeviceConnection;
import com.estimote.mgmtsdk.connection.api.DeviceRun;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.cloud.CloudStandIn.Seed;
import standins.device.Host;
import standins.device.PacketDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The queue of device operations of one connection.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionInternalTest {

    @Rule
    public final DeviceRun run = new DeviceRun();
    private PacketDevice device;

    @Before
    public void setUp() {
        device = new PacketDevice(Seed.DEVICE_ID, "D0:0F:1E:2D:3C:4B", Seed.DEVICE_AUTH_KEY);
    }


    @Test
    public void anOperationInFlightWhenTheLinkDropsFailsOnceAndNeverTimesOutLater() {
        DeviceConnection connection = run.connected(device);
        Host.runFor(1000); // the status report after connecting is done
        DeviceRun.Result<Integer> major = new DeviceRun.Result<>();
        connection.settings.beacon.major().get(major);
        shadowOf(Looper.getMainLooper()).idle(); // the request is out, the answer still on its way

        // Dropping the link must fail the pending read with NotConnectedException instead of
        // leaving it to the timeout.
        device.disconnect();
        Host.runFor(20_000); // past the operation's timeout

        assertTrue(major.failure instanceof NotConnectedException);
        // A single answer shows the later timeout did not call the callback again; Result counts
        // every call it gets.
        assertEquals(1, major.answers);
    }
}
