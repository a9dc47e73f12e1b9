/*
 * Listeners on NotifiableDeviceSetting are tested on connected devices through the DeviceRun rule.
 * A listener on a packet device's GPIO data hears a change while registered and nothing after it
 * is removed. On a characteristic device, registering a motion-state listener subscribes to the
 * accelerometer state characteristic, and removing the last listener unsubscribes it. Host.runFor
 * and runUntil move the host along between steps.
 */
package com.estimote.mgmtsdk.feature.settings;

import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.api.DeviceConnection;
import com.estimote.mgmtsdk.connection.api.DeviceRun;
import com.estimote.mgmtsdk.connection.protocol.characteristic.EstimoteUuid;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standins.cloud.CloudStandIn.Seed;
import standins.device.CharacteristicDevice;
import standins.device.Host;
import standins.device.PacketDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotifiableDeviceSettingTest {

    @Rule
    public final DeviceRun run = new DeviceRun();



    @Test
    public void aListenerHearsTheDevicesChangesUntilItIsRemoved() {
        PacketDevice device = new PacketDevice(Seed.DEVICE_ID, "D0:0F:1E:2D:3C:4B", Seed.DEVICE_AUTH_KEY);
        DeviceConnection connection = run.connected(device);
        NotifiableDeviceSetting<Byte> pins = connection.settings.gpio.dataNotify();
        final List<Byte> heard = new ArrayList<>();
        SettingCallback<Byte> listener = new SettingCallback<Byte>() {
            @Override
            public void onSuccess(Byte value) {
                heard.add(value);
            }

            @Override
            public void onFailure(DeviceConnectionException exception) {
                // A failure reaching the listener fails the test.
                throw new AssertionError(exception);
            }
        };

        pins.registerStateChangeListener(listener);
        // The device changes its pins on its own side, and the connection's listener should hear
        // it.
        device.change(SettingId.GPIO_PORT_DATA, (byte) 0x05);
        // The test waits for the first change before removing the listener, so removal can't race
        // the first notification.
        Host.runUntil(() -> heard.size() == 1);
        pins.unregisterStateChangeListener(listener);
        device.change(SettingId.GPIO_PORT_DATA, (byte) 0x03);
        // A full second of host time lets the second change arrive; a listener still registered
        // would leave two values in heard.
        Host.runFor(1000);

        assertEquals(List.of((byte) 0x05), heard);
    }

    @Test
    public void removingTheLastListenerSwitchesTheCharacteristicsIndicationsOff() {
        CharacteristicDevice device = new CharacteristicDevice("D0:11:22:33:44:55", "a0a1a2a3a4a5a6a7a8a9aaabacadaeaf")
                .registerIn(run.cloud, Seed.OWNER_EMAIL);
        DeviceConnection connection = run.connected(device);
        NotifiableDeviceSetting<Boolean> motion = connection.settings.sensors.motion.state();
        DeviceRun.Result<Boolean> moved = new DeviceRun.Result<>();

        motion.registerStateChangeListener(moved);
        // Host time passes so the subscription reaches the device before it is checked.
        Host.runFor(100);
        assertTrue(device.isSubscribed(EstimoteUuid.ACCELEROMETER_STATE_CHAR));
        device.change(SettingId.MOTION_STATE, true);
        assertEquals(Boolean.TRUE, moved.get());
        motion.unregisterStateChangeListener(moved);
        // Host time passes again so the unsubscribe reaches the device.
        Host.runFor(100);

        assertFalse(device.isSubscribed(EstimoteUuid.ACCELEROMETER_STATE_CHAR));
    }
}
