// Stand-in for a proximity beacon whose settings are GATT characteristics (a device these machines
// don't have): a version service (software, hardware), an auth service (seed and vector of the
// key exchange without the cloud, used by firmware before 3.2), a cloud auth service (challenge and
// auth level; from 3.2 on the phone answers the challenge through the cloud, which answers as this
// device computes it under its auth key) and the settings service, one characteristic per value (the
// service configuration packs flags and the broadcasting scheme). Writes of settings need an
// authenticated link. A write of FFFF to the temperature characteristic takes a reading; other
// writes there set the calibration. It advertises a connectable frame under the name "EST", which a
// scanner reads as a ConfigurableDevice identified by its MAC address. Its OTA service takes new
// firmware over the air: command 1 reboots it into its bootloader (erasing the application), the
// data characteristic takes the image one Intel HEX record at a time, each confirmed on the response
// characteristic, and command 3 reboots it into the flushed image, which names its version (an
// application "A..." to run, or a bootloader "B..." to stay in); each reboot drops the link.
package standins.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import com.estimote.coresdk.common.internal.utils.AuthMath;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.mgmtsdk.connection.protocol.characteristic.CharacteristicsPropertyDescriptors;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standins.cloud.CloudStandIn;

import static com.estimote.mgmtsdk.connection.protocol.characteristic.EstimoteUuid.*;

public final class CharacteristicDevice extends DeviceStandIn {

    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int READ_WRITE = READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final byte[] TAKE_READING = {(byte) 0xff, (byte) 0xff};

    private final UUID[] settingCharacteristics = {UUID_NORMAL_CHAR, UUID_MOTION_CHAR, MAJOR_CHAR, MINOR_CHAR, BATTERY_CHAR,
            POWER_CHAR, TEMP_CHAR, ACCELEROMETER_STATE_CHAR, ACCELEROMETER_COUNTER_CHAR, ADVERTISING_INTERVAL_CHAR,
            SERVICE_CONFIGURATION_CHAR, EDDYSTONE_UID_NAMESPACE_CHAR, EDDYSTONE_UID_INSTANCE_CHAR, EDDYSTONE_URL_CHAR, REAL_ID};
    private byte[] challenge;
    private long seedSecret;
    private long phoneSeed;
    private boolean authenticated;
    private byte[] temperatureCalibration = {0, 0};
    private static final Pattern IMAGE_VERSION = Pattern.compile("[AB]\\d+\\.\\d+(\\.\\d+)?");
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private String bootloader = "B2.1.0";
    private String application;

    /** A proximity beacon with firmware A3.2.0 on hardware D3.4, in range, with default settings. */
    public CharacteristicDevice(String mac, String authKeyHex) {
        super(mac, authKeyHex, CharacteristicsPropertyDescriptors.descriptors, SOFTWARE_VERSION_CHAR);
        addService(VERSION_SERVICE, SOFTWARE_VERSION_CHAR, READ, HARDWARE_VERSION_CHAR, READ);
        addService(AUTH_SERVICE, AUTH_SEED_CHAR, READ_WRITE, AUTH_VECTOR_CHAR, READ_WRITE);
        addService(CLOUD_AUTH_SERVICE, CLOUD_AUTH_LEVEL_CHAR, READ, CLOUD_AUTH_CHALLENGE_CHAR, READ_WRITE,
                CLOUD_AUTH_VECTOR_CHANGE_CHAR, READ_WRITE);
        Object[] settings = new Object[settingCharacteristics.length * 2];
        for (int i = 0; i < settingCharacteristics.length; i++) {
            settings[2 * i] = settingCharacteristics[i];
            settings[2 * i + 1] = settingCharacteristics[i].equals(ACCELEROMETER_STATE_CHAR)
                    ? READ_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE : READ_WRITE;
        }
        addService(ESTIMOTE_SERVICE, settings);
        addService(OTA_SERVICE, OTA_COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE,
                OTA_DATA, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, OTA_RESPONSE, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        firmware("A3.2.0");
        property(HARDWARE_VERSION_CHAR, "D3.4\0".getBytes());
        property(SERVICE_CONFIGURATION_CHAR, new byte[4]);
        property(ACCELEROMETER_COUNTER_CHAR, new byte[4]);
        UUID uuid = UUID.fromString("8492E75F-4FD6-469D-B132-043FE94921D8");
        set(SettingId.IBEACON_UUID, uuid).set(SettingId.IBEACON_MOTION_UUID, uuid).set(SettingId.IBEACON_MAJOR, 100)
                .set(SettingId.IBEACON_MINOR, 1).set(SettingId.IBEACON_TX_POWER, -12).set(SettingId.IBEACON_ADVERTISING_INTERVAL, 950)
                .set(SettingId.IBEACON_ENABLE, true).set(SettingId.MOTION_DETECTION_ENABLE, true).set(SettingId.SMART_POWER_MODE_ENABLE, true)
                .set(SettingId.EDDYSTONE_UID_NAMESPACE_ID, "edd1ebeac04e5defa017").set(SettingId.EDDYSTONE_UID_INSTANCE_ID, "0bdb87539b67")
                .set(SettingId.EDDYSTONE_URL_DATA, "https://example.com").set(SettingId.MOTION_STATE, false)
                .set(SettingId.TEMPERATURE_VALUE, 21.5f).set(SettingId.BATTERY_VOLTAGE_VALUE, 2.97f);
        inRange();
    }

    /** The identifier a scanner and the cloud know it by: its MAC address. */
    public DeviceId deviceId() {
        return DeviceId.fromBytes(macAddress.toBytes());
    }

    /** The setting changes on the device (the motion sensor): it takes the value and indicates it to the phone. */
    public <T> void change(SettingId<T> setting, T value) {
        set(setting, value);
        UUID characteristic = (UUID) descriptor(setting).propertyId.id;
        send(characteristic, property(characteristic));
    }

    /** The bootloader it reboots into for an update. */
    public CharacteristicDevice bootloader(String version) {
        bootloader = version;
        return this;
    }

    /** The calibration the phone last wrote to the temperature characteristic. */
    public byte[] temperatureCalibration() {
        return temperatureCalibration.clone();
    }

    @Override
    public CharacteristicDevice registerIn(CloudStandIn cloud, String ownerEmail) {
        String id = deviceId().toHexString();
        if (cloud.device(id) == null) {
            cloud.addDevice(ownerEmail, hex(authKey), "{\"identifier\": \"" + id + "\", \"hardware_type\": \"beacon\", "
                    + "\"hardware_revision\": \"D3.4\", \"status_report\": {\"firmware_version\": \"" + firmware() + "\"}}");
        }
        if (cloud.beacon(id) == null) {
            cloud.addBeacon(ownerEmail, hex(authKey), "{\"mac\": \"" + id + "\", \"uuid\": \"" + get(SettingId.IBEACON_UUID)
                    + "\", \"major\": " + get(SettingId.IBEACON_MAJOR) + ", \"minor\": " + get(SettingId.IBEACON_MINOR) + "}");
        }
        return this;
    }

    /**
     * Its connectable frame: flags, service data 180A (MAC address and measured power) and the
     * complete local name "EST".
     */
    @Override
    protected byte[] advertisement() {
        return ByteBuffer.allocate(3 + 11 + 5).put(new byte[]{0x02, 0x01, 0x06, 0x0a, 0x16, 0x0a, 0x18})
                .put(macAddress.toBytes()).put((byte) -59).put(new byte[]{0x04, 0x09, 'E', 'S', 'T'}).array();
    }

    @Override
    protected void onLinked() {
        challenge = randomBytes(16);
        authenticated = false;
        phoneSeed = -1;
    }

    @Override
    protected byte[] onRead(UUID characteristic) {
        if (CLOUD_AUTH_CHALLENGE_CHAR.equals(characteristic)) {
            return challenge;
        }
        if (CLOUD_AUTH_LEVEL_CHAR.equals(characteristic)) {
            return new byte[]{(byte) (authenticated ? 0xff : 0)};
        }
        if (AUTH_SEED_CHAR.equals(characteristic)) {
            return phoneSeed < 0 ? null : le32(AuthMath.firstStepSecret(seedSecret));
        }
        return property(characteristic);
    }

    @Override
    protected int onWrite(UUID characteristic, byte[] value) {
        if (CLOUD_AUTH_CHALLENGE_CHAR.equals(characteristic)) {
            authenticated = Arrays.equals(value, CloudStandIn.challengeResponse(authKey, challenge));
        } else if (AUTH_SEED_CHAR.equals(characteristic)) {
            phoneSeed = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
            seedSecret = AuthMath.randomUnsignedInt();
        } else if (AUTH_VECTOR_CHAR.equals(characteristic)) {
            byte[] key = firmware().major < 3 || inBootloader() ? AuthMath.FIXED_KEY : AuthMath.NEW_FIXED_KEY;
            authenticated = phoneSeed >= 0 && Arrays.equals(value, AuthMath.secondStepSecret(seedSecret, phoneSeed, macAddress, key));
        } else if (authenticated && OTA_COMMAND.equals(characteristic) && value.length == 1 && (value[0] == 1 || value[0] == 3)) {
            reboot(value[0] == 1);
        } else if (authenticated && OTA_DATA.equals(characteristic) && inBootloader()) {
            image.write(value, 0, value.length);
            send(OTA_RESPONSE, new byte[]{0, 0});
        } else if (!authenticated || !Arrays.asList(settingCharacteristics).contains(characteristic)) {
            return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        } else if (TEMP_CHAR.equals(characteristic)) {
            if (!Arrays.equals(value, TAKE_READING)) {
                temperatureCalibration = value.clone();
            }
        } else {
            property(characteristic, value);
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    private boolean inBootloader() {
        return new String(property(SOFTWARE_VERSION_CHAR), StandardCharsets.US_ASCII).startsWith("B");
    }

    /**
     * Into the bootloader, the application erased (command 1), or into the image flushed since
     * (command 3); the link drops once the command's answer is out.
     */
    private void reboot(boolean intoBootloader) {
        if (intoBootloader) {
            if (!inBootloader()) {
                application = new String(property(SOFTWARE_VERSION_CHAR), StandardCharsets.US_ASCII);
            }
            firmware(bootloader);
        } else {
            Matcher version = IMAGE_VERSION.matcher(new String(image.toByteArray(), StandardCharsets.ISO_8859_1));
            String flushed = version.find() ? version.group() : application;
            if (flushed.startsWith("B")) {
                bootloader = flushed;
            } else {
                application = flushed;
            }
            firmware(flushed);
        }
        image.reset();
        new Handler(Looper.getMainLooper()).postDelayed(this::disconnect, 2 * RADIO_DELAY_MS);
    }

    private static byte[] le32(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }
}
