/*
 * Connects to a simulated beacon registered to the seeded owner, waits for authentication, and
 * checks that two commits which leave the device as it was still report success. The callbacks
 * record events into a list. Host.runUntil pumps work until the list reaches the expected size, so
 * each commit starts only after the previous step has reported.
 */
package com.estimote.mgmtsdk.connection.api;

import com.estimote.coresdk.cloud.model.BeaconInfo;
import com.estimote.mgmtsdk.common.exceptions.EstimoteDeviceException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standins.cloud.CloudStandIn.Seed;
import standins.device.CharacteristicDevice;
import standins.device.Host;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BeaconConnectionTest {

    @Rule
    public final DeviceRun run = new DeviceRun();

    @Test
    public void commitsThatChangeNothingOnTheDeviceComplete() {
        CharacteristicDevice device = new CharacteristicDevice("D0:11:22:33:44:77", "a0a1a2a3a4a5a6a7a8a9aaabacadaeaf");
        // The firmware version the simulated device reports.
        device.firmware("A3.2.0");
        device.registerIn(run.cloud, Seed.OWNER_EMAIL);
        final List<String> events = new ArrayList<>();
        final BeaconConnection connection = new BeaconConnection(run.context, device.macAddress, new BeaconConnection.ConnectionCallback() {
            @Override
            public void onAuthorized(BeaconInfo beaconInfo) {
            }

            @Override
            public void onConnected(BeaconInfo beaconInfo) {
                events.add("connected");
            }

            @Override
            public void onAuthenticationError(EstimoteDeviceException exception) {
                events.add("error " + exception.getMessage());
            }

            @Override
            public void onDisconnected() {
            }
        });
        connection.authenticate();
        // Waits for the first callback, whether a connection or an authentication error; the next
        // assertion tells the two apart.
        Host.runUntil(() -> !events.isEmpty());
        assertEquals("connected", events.get(0));

        // Secure UUID is off on the device.
        connection.edit().set(connection.secureUUID(), false).commit(recorder(events, "unchanged"));
        Host.runUntil(() -> events.size() == 2);
        // A commit with no settings at all must also reach onSuccess rather than fail or never
        // report.
        connection.edit().commit(recorder(events, "empty"));
        Host.runUntil(() -> events.size() == 3);

        assertEquals("[connected, unchanged ok, empty ok]", events.toString());
        // Closes the connection once all three events have been seen.
        connection.close();
    }

    private static BeaconConnection.WriteCallback recorder(final List<String> events, final String name) {
        return new BeaconConnection.WriteCallback() {
            @Override
            public void onSuccess() {
                events.add(name + " ok");
            }

            @Override
            public void onError(EstimoteDeviceException exception) {
                events.add(name + " failed " + exception.getMessage());
            }
        };
    }
}
