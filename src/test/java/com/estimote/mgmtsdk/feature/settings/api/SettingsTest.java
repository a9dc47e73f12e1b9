/*
 * Connects to a simulated beacon seeded in the simulated cloud and exercises single settings
 * through that connection's Settings object. DeviceRun's read and write helpers perform one
 * setting operation each. The tests then compare the results against the device's registers,
 * through device.get or device.register, or against the cloud's device record. The settings with
 * their own handlers show one value mapping onto several registers, onto part of a register, or
 * onto the cloud alone.
 */
package com.estimote.mgmtsdk.feature.settings.api;

import com.estimote.coresdk.cloud.model.ConditionalBroadcasting;
import com.estimote.mgmtsdk.connection.api.DeviceConnection;
import com.estimote.mgmtsdk.connection.api.DeviceRun;
import com.estimote.mgmtsdk.connection.protocol.packet.DevicePropertyIds;
import com.estimote.mgmtsdk.feature.nfc.EstimoteNdefMessage;
import com.estimote.mgmtsdk.feature.nfc.EstimoteNdefRecord;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;
import com.estimote.mgmtsdk.feature.settings.mapping.Version;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import standins.cloud.CloudStandIn.Seed;
import standins.device.Host;
import standins.device.PacketDevice;

import static com.estimote.mgmtsdk.connection.api.DeviceRun.read;
import static com.estimote.mgmtsdk.connection.api.DeviceRun.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Single settings of each group, read and written on a connected device.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public final DeviceRun run = new DeviceRun();
    private PacketDevice device;
    private Settings settings;

    @Before
    public void setUp() {
        // Uses the seed's identifier and auth key, matching the device record the cloud starts
        // with.
        device = new PacketDevice(Seed.DEVICE_ID, "D0:0F:1E:2D:3C:4B", Seed.DEVICE_AUTH_KEY);
        DeviceConnection connection = run.connected(device);
        settings = connection.settings;
    }


    @Test
    public void deviceSettingsOfEachGroupAreReadFromTheDeviceAndWrittenToDeviceAndCloud() {
        // Compared as text: the firmware version must read back as 4.12.0.
        assertEquals(new Version(4, 12, 0).toString(), read(settings.deviceInfo.firmware()).toString());
        assertEquals(Integer.valueOf(400), read(settings.beacon.major()));
        // The writes span the iBeacon, Eddystone UID, location, power, other and motion groups;
        // the checks below read the values straight from the device's registers rather than
        // through the API.
        write(settings.beacon.minor(), 9);
        write(settings.eddystone.uid.namespace(), "0123456789abcdef0123");
        write(settings.estimote.location.advertisingInterval(), 750);
        assertEquals(Integer.valueOf(91), read(settings.power.batteryPercentage()));
        write(settings.power.smartPowerMode(), true);
        assertEquals(Integer.valueOf(3600), read(settings.other.uptime()));
        write(settings.other.shakeToConnect(), true);
        // A zero tolerance means the register must decode to exactly 21.5.
        assertEquals(21.5f, read(settings.sensors.temperature.temperature()), 0);
        write(settings.sensors.motion.enabled(), false);

        assertEquals(Integer.valueOf(9), device.get(SettingId.IBEACON_MINOR));
        assertEquals("0123456789abcdef0123", device.get(SettingId.EDDYSTONE_UID_NAMESPACE_ID));
        assertEquals(Integer.valueOf(750), device.get(SettingId.LOCATION_ADVERTISING_INTERVAL));
        assertEquals(Boolean.TRUE, device.get(SettingId.SMART_POWER_MODE_ENABLE));
        assertEquals(Boolean.TRUE, device.get(SettingId.SHAKE_TO_CONNECT_ENABLE));
        assertEquals(Boolean.FALSE, device.get(SettingId.MOTION_DETECTION_ENABLE));
        // The cloud record may change after the write returns, so the test pumps work until it
        // contains the new minor.
        Host.runUntil(() -> run.cloud.device(Seed.DEVICE_ID).toString().contains("\"minor\":9"));
    }

    @Test
    public void settingsWithTheirOwnHandlersReachWhereTheyBelong() {
        // The name lives in the cloud alone.
        write(settings.deviceInfo.name(), "Back door");
        // The name is checked in the cloud record's shadow object; no device register is involved.
        assertEquals("Back door", run.cloud.device(Seed.DEVICE_ID).getAsJsonObject("shadow").get("name").getAsString());
        // A new proximity UUID brings its motion UUID along.
        UUID uuid = UUID.fromString("11112222-3333-4444-5555-666677778800");
        write(settings.beacon.proximityUUID(), uuid);
        assertEquals(uuid, device.get(SettingId.IBEACON_UUID));
        // The expected motion UUID matches the written proximity UUID except in its final digits,
        // and it comes from that single write.
        assertEquals(UUID.fromString("11112222-3333-4444-5555-666677778880"), device.get(SettingId.IBEACON_MOTION_UUID));
        // One pin's level is a bit of the port.
        write(settings.gpio.config(Gpio.Pin.GPIO_1), Gpio.PinConfig.OUTPUT);
        write(settings.gpio.data(Gpio.Pin.GPIO_1), true);
        assertEquals(Gpio.PinConfig.OUTPUT, device.get(SettingId.GPIO_NUMBER_1_CONFIG));
        // GPIO_1 is bit 1 of the port, so with only that pin high the port reads 0x02, which is 1
        // << 1.
        assertEquals(Byte.valueOf((byte) 0x02), device.get(SettingId.GPIO_PORT_DATA));
        // Conditional broadcasting is two device flags.
        write(settings.power.conditionalBroadcasting(), ConditionalBroadcasting.FLIP_TO_SLEEP);
        // The one value sets FLIP_TO_SLEEP_ENABLE on the device, and reading the setting back
        // yields the same enum.
        assertEquals(Boolean.TRUE, device.get(SettingId.FLIP_TO_SLEEP_ENABLE));
        assertEquals(ConditionalBroadcasting.FLIP_TO_SLEEP, read(settings.power.conditionalBroadcasting()));
        // An NFC message spreads over the NFC registers.
        EstimoteNdefMessage message = new EstimoteNdefMessage(EstimoteNdefRecord.createUriRecord("https://example.com/back-door"),
                EstimoteNdefRecord.createApplicationRecord("com.example.doors"));
        write(settings.nfc.data(), message);
        // The message read back from the registers must equal the one written, records included.
        assertEquals(message, read(settings.nfc.data()));
    }

    @Test
    public void registersReadAndWriteWhole() {
        // A day and more of uptime needs all four bytes of its register.
        device.property(DevicePropertyIds.UPTIME_IN_SECONDS.id, new byte[]{(byte) 0xa0, (byte) 0x86, 0x01, 0x00});
        assertEquals(Integer.valueOf(100_000), read(settings.other.uptime()));
        // A generic advertiser's data is its raw payload.
        write(settings.estimote.generic0.data(), new byte[]{0x0a, (byte) 0xff});
        // The payload lands unchanged in the instance-0 data register and reads back byte for
        // byte.
        assertArrayEquals(new byte[]{0x0a, (byte) 0xff}, device.register(DevicePropertyIds.GENERIC_ADVERTISER_INSTANCE_0_ADVERTISING_DATA.id));
        assertArrayEquals(new byte[]{0x0a, (byte) 0xff}, read(settings.estimote.generic0.data()));
    }

    @Test
    public void nfcMessageEndingInsideTheLastRegisterReadsBackEqual() {
        // 196 encoded bytes: the last of the four 64-byte registers is partly full.
        EstimoteNdefMessage message = new EstimoteNdefMessage(
                EstimoteNdefRecord.createUriRecord("https://example.com/" + "a".repeat(179)));
        // 196 bytes is three full 64-byte registers (192 bytes) plus 4 bytes in the fourth, so the
        // round trip covers a message that ends partway through the last register.
        assertEquals(196, message.toNdefMessage().getByteArrayLength());
        write(settings.nfc.data(), message);
        assertEquals(message, read(settings.nfc.data()));
    }
}
