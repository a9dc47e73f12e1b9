// Stand-in for a location beacon that speaks the packet protocol (a device these machines don't
// have): one GATT service with a write characteristic for requests and a notifying read
// characteristic for answers. Requests and answers are chains of packets (4-byte header: type and
// error, little-endian register id, chunk and last chunk; at most 16 data bytes, the last ending with
// the CRC-16 of the payload, ProtocolUtils' variant). The device keeps its settings as register
// values, refuses unknown registers (INVALID_REGISTER_ID) and bad checksums (INVALID_CRC), answers
// the cloud challenge exchange under its auth key (registers 0x8000-0x8005, answers as the cloud
// stand-in computes them), and keeps a key/value storage (0x3040-0x3044). It advertises its device
// id and firmware in the 9AFE service data a scanner reads as a ConfigurableDevice.
package standins.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.mgmtsdk.connection.protocol.ProtocolUtils;
import com.estimote.mgmtsdk.connection.protocol.packet.DevicePropertyIds;
import com.estimote.mgmtsdk.connection.protocol.packet.Packet;
import com.estimote.mgmtsdk.connection.protocol.packet.PacketPropertyDescriptors;
import com.estimote.mgmtsdk.feature.settings.api.Gpio;
import com.estimote.mgmtsdk.feature.settings.api.ScheduledPeriod;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;
import com.estimote.mgmtsdk.feature.settings.mapping.Version;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import okio.ByteString;
import standins.cloud.CloudStandIn;

public final class PacketDevice extends DeviceStandIn {

    public static final UUID SERVICE = UUID.fromString("6C371000-D2CC-11E4-9A1F-0002A5D5C51B");
    public static final UUID WRITE = UUID.fromString("6C371001-D2CC-11E4-9A1F-0002A5D5C51B");
    public static final UUID READ = UUID.fromString("6C371002-D2CC-11E4-9A1F-0002A5D5C51B");

    private static final int READ_TYPE = 0, WRITE_TYPE = 1, NOTIFY_TYPE = 2;
    private static final int CHUNK = 16, CRC = 2, STORAGE_CHUNK = 64, STORAGE_SIZE = 1024;

    public final DeviceId deviceId;
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private final ByteArrayOutputStream storage = new ByteArrayOutputStream();
    private int storagePointer;
    private byte authLevel;
    private byte[] localChallenge;
    private byte[] remoteResponse;

    /** A location beacon running firmware 4.12.0 on hardware F3.3, in range, with default settings. */
    public PacketDevice(String deviceIdHex, String mac, String authKeyHex) {
        super(mac, authKeyHex, PacketPropertyDescriptors.propertyDescriptorList, DevicePropertyIds.APPLICATION_VERSION.id);
        this.deviceId = DeviceId.fromString(deviceIdHex);
        addService(SERVICE,
                WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                READ, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        firmware("4.12.0");
        UUID uuid = UUID.fromString("8492E75F-4FD6-469D-B132-043FE94921D8");
        set(SettingId.BOOTLOADER_VERSION, new Version(4, 1, 0)).set(SettingId.HARDWARE_VERSION, "F3.3")
                .set(SettingId.BOOTLOADER_GIT_COMMIT_HASH, "b1f00d2").set(SettingId.APPLICATION_GIT_COMMIT_HASH, "a4c0ffe")
                .set(SettingId.IBEACON_ENABLE, true).set(SettingId.IBEACON_UUID, uuid).set(SettingId.IBEACON_MAJOR, 400)
                .set(SettingId.IBEACON_MINOR, 4).set(SettingId.IBEACON_TX_POWER, -4).set(SettingId.IBEACON_ADVERTISING_INTERVAL, 300)
                .set(SettingId.IBEACON_MAC, macAddress).set(SettingId.IBEACON_MOTION_UUID, uuid)
                .set(SettingId.IBEACON_MOTION_UUID_ENABLE, false).set(SettingId.IBEACON_SECURE_UUID_ENABLE, false)
                .set(SettingId.IBEACON_SECURE_UUID_ROTATION_PERIOD_SCALER, 10)
                .set(SettingId.EDDYSTONE_MAC, macAddress).set(SettingId.EDDYSTONE_UID_ENABLE, false)
                .set(SettingId.EDDYSTONE_UID_NAMESPACE_ID, "edd1ebeac04e5defa017").set(SettingId.EDDYSTONE_UID_INSTANCE_ID, "0bdb87539b67")
                .set(SettingId.EDDYSTONE_UID_TX_POWER, -4).set(SettingId.EDDYSTONE_UID_ADVERTISING_INTERVAL, 300)
                .set(SettingId.EDDYSTONE_URL_ENABLE, false).set(SettingId.EDDYSTONE_URL_DATA, "https://example.com")
                .set(SettingId.EDDYSTONE_URL_TX_POWER, -4).set(SettingId.EDDYSTONE_URL_ADVERTISING_INTERVAL, 300)
                .set(SettingId.EDDYSTONE_TLM_ENABLE, false).set(SettingId.EDDYSTONE_TLM_TX_POWER, -4)
                .set(SettingId.EDDYSTONE_TLM_ADVERTISING_INTERVAL, 1000).set(SettingId.EDDYSTONE_EID_ENABLE, false)
                .set(SettingId.EDDYSTONE_EID_IDENTITY_KEY, "00000000000000000000000000000000")
                .set(SettingId.EDDYSTONE_EID_ROTATION_PERIOD_SCALER, 10).set(SettingId.EDDYSTONE_EID_TX_POWER, -4)
                .set(SettingId.EDDYSTONE_EID_ADVERTISING_INTERVAL, 1000)
                .set(SettingId.EDDYSTONE_CONFIGURATION_SERVICE_ENABLE, false).set(SettingId.EDDYSTONE_CONFIGURATION_SERVICE_MODIFIED_FLAG, false)
                .set(SettingId.EDDYSTONE_CONFIGURATION_SERVICE_LOCK_CODE, "ffffffffffffffffffffffffffffffff")
                .set(SettingId.TELEMETRY_MAC, macAddress).set(SettingId.TELEMETRY_EN, true).set(SettingId.TELEMETRY_TX_POWER, -4)
                .set(SettingId.TELEMETRY_ADVERTISING_INTERVAL, 1000).set(SettingId.LOCATION_EN, true)
                .set(SettingId.LOCATION_TX_POWER, -4).set(SettingId.LOCATION_ADVERTISING_INTERVAL, 300)
                .set(SettingId.CONNECTIVITY_TX_POWER, -4).set(SettingId.CONNECTIVITY_ADVERTISING_INTERVAL, 500)
                .set(SettingId.SMART_POWER_MODE_ENABLE, false).set(SettingId.FLIP_TO_SLEEP_ENABLE, false)
                .set(SettingId.MOTION_ONLY_ADVERTISING_ENABLE, false).set(SettingId.MOTION_ONLY_ADVERTISING_DELAY, 10)
                .set(SettingId.DARK_TO_SLEEP_ENABLE, false).set(SettingId.DARK_TO_SLEEP_THRESHOLD, 10f)
                .set(SettingId.SCHEDULED_ADVERTISING_ENABLE, false)
                .set(SettingId.SCHEDULED_ADVERTISING_PERIOD, new ScheduledPeriod(8 * 3600, 18 * 3600))
                .set(SettingId.BATTERY_VOLTAGE_VALUE, 3.0f).set(SettingId.BATTERY_PERCENTAGE_VALUE, 91)
                .set(SettingId.TEMPERATURE_VALUE, 21.5f).set(SettingId.TEMPERATURE_OFFSET, 0f)
                .set(SettingId.AMBIENT_LIGHT_VALUE, 120f).set(SettingId.PRESSURE_VALUE, 101_325f).set(SettingId.MOTION_DETECTION_ENABLE, true)
                .set(SettingId.MOTION_STATE, false).set(SettingId.UPTIME_IN_SECONDS, 3600)
                .set(SettingId.UTC_TIME, new Date(1_500_000_000_000L))
                .set(SettingId.GPIO_NUMBER_0_CONFIG, Gpio.PinConfig.INPUT_NO_PULL).set(SettingId.GPIO_NUMBER_1_CONFIG, Gpio.PinConfig.INPUT_NO_PULL)
                .set(SettingId.GPIO_NUMBER_2_CONFIG, Gpio.PinConfig.INPUT_NO_PULL).set(SettingId.GPIO_NUMBER_3_CONFIG, Gpio.PinConfig.INPUT_NO_PULL)
                .set(SettingId.GPIO_PORT_DATA, (byte) 0).set(SettingId.GPIO_INTERRUPT_ENABLE, (byte) 0)
                .set(SettingId.EVENT_LOG_COUNT, 0).set(SettingId.EVENT_LOG, new byte[0])
                .set(SettingId.SHAKE_TO_CONNECT_ENABLE, false).set(SettingId.NEAR_TO_CONNECT_ENABLE, false)
                .set(SettingId.MESH_SETTINGS_SYNC_ENABLE, false).set(SettingId.MESH_SETTINGS_VERSION, 1)
                .set(SettingId.MESH_SETTINGS_LIST, Collections.<String>emptyList()).set(SettingId.MESH_NET_ID, 0)
                .set(SettingId.MESH_NET_KEY, "00000000000000000000000000000000").set(SettingId.MESH_HOP_COUNT, 3)
                .set(SettingId.MESH_FIRMWARE_SYNC_ENABLE, false).set(SettingId.MESH_FIRMWARE_PROPAGATE_CMD, false);
        for (int i = 0; i < 3; i++) {
            short instance = (short) ((i + 1) << 8);
            property(instance, new byte[]{0});
            property((short) (instance + 1), new byte[]{(byte) -4});
            property((short) (instance + 2), new byte[]{(byte) 0xe8, 0x03});
            property((short) (instance + 3), new byte[0]);
        }
        // NFC memory: an NDEF URI record of https://example.com (records back to back, MB and ME
        // clear), then empty registers.
        property(DevicePropertyIds.NFC_DATA_RECORD_1.id, ByteString.decodeHex("11010c5504" + hex("example.com".getBytes())).toByteArray());
        for (short nfc = DevicePropertyIds.NFC_DATA_RECORD_2.id; nfc <= DevicePropertyIds.NFC_DATA_RECORD_4.id; nfc++) {
            property(nfc, new byte[0]);
        }
        inRange();
    }

    /** A register's value (raw bytes), as the phone reads it. */
    public byte[] register(short register) {
        return property(register);
    }

    /**
     * The setting changes on the device (a pin, the motion sensor): it takes the value and notifies
     * the phone with a NOTIFY packet chain of its register.
     */
    public <T> void change(SettingId<T> setting, T value) {
        set(setting, value);
        short register = (Short) descriptor(setting).propertyId.id;
        answer(NOTIFY_TYPE, register, 0, property(register));
    }

    /** What the device's storage holds (the JSON text the phone wrote). */
    public String storage() {
        return new String(storage.toByteArray());
    }

    @Override
    public PacketDevice registerIn(CloudStandIn cloud, String ownerEmail) {
        if (cloud.device(deviceId.toHexString()) == null) {
            cloud.addDevice(ownerEmail, hex(authKey), "{\"identifier\": \"" + deviceId.toHexString() + "\", "
                    + "\"hardware_type\": \"beacon\", \"hardware_revision\": \"" + get(SettingId.HARDWARE_VERSION) + "\", "
                    + "\"status_report\": {\"firmware_version\": \"" + firmware() + "\"}, \"settings\": {}}");
        }
        return this;
    }

    /** Flags, then service data 9AFE: frame 0, the device id and the app and bootloader versions in 3 bytes. */
    @Override
    protected byte[] advertisement() {
        Version app = firmware();
        Version boot = get(SettingId.BOOTLOADER_VERSION);
        byte[] id = deviceId.toBytes();
        return ByteBuffer.allocate(3 + 4 + 1 + id.length + 3)
                .put(new byte[]{0x02, 0x01, 0x06, (byte) (4 + id.length + 3), 0x16, (byte) 0x9a, (byte) 0xfe, 0x00}).put(id)
                .put((byte) ((app.minor << 4) | (app.patch & 0x0f)))
                .put((byte) ((boot.patch << 4) | (app.major & 0x0f)))
                .put((byte) ((boot.major << 4) | (boot.minor & 0x0f)))
                .array();
    }

    @Override
    protected void onLinked() {
        request.reset();
        authLevel = 0;
        localChallenge = null;
        remoteResponse = null;
    }

    @Override
    protected byte[] onRead(UUID characteristic) {
        return READ.equals(characteristic) ? new byte[0] : null;
    }

    @Override
    protected int onWrite(UUID characteristic, byte[] packet) {
        if (!WRITE.equals(characteristic) || packet.length < 4) {
            return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        }
        int type = (packet[0] & 0xc0) >>> 6;
        short register = (short) ((packet[1] & 0xff) | (packet[2] & 0xff) << 8);
        int chunk = (packet[3] & 0xf0) >>> 4;
        int last = packet[3] & 0x0f;
        if (chunk == 0) {
            request.reset();
        }
        request.write(packet, 4, packet.length - 4);
        if (chunk < last) {
            return BluetoothGatt.GATT_SUCCESS;
        }
        byte[] data = request.toByteArray();
        if (type == READ_TYPE) {
            byte[] value = read(register);
            answer(READ_TYPE, register, value == null ? Packet.ErrorType.INVALID_REGISTER_ID.errorCode : 0, value);
        } else if (type == WRITE_TYPE) {
            byte[] payload = Arrays.copyOf(data, Math.max(0, data.length - CRC));
            short crc = data.length < CRC ? 0 : ByteBuffer.wrap(data, data.length - CRC, CRC).order(ByteOrder.LITTLE_ENDIAN).getShort();
            int error = data.length < CRC || crc != ProtocolUtils.calculateCrc16(payload)
                    ? Packet.ErrorType.INVALID_CRC.errorCode : write(register, payload);
            answer(WRITE_TYPE, register, error, null);
        } else {
            answer(type, register, Packet.ErrorType.INVALID_OPERATION.errorCode, null);
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    /** A register's value for the phone, or null for a register the device doesn't have. */
    private byte[] read(short register) {
        switch (register & 0xffff) {
            case 0x8000:
                return new byte[]{authLevel};
            case 0x8002:
                return localChallenge;
            case 0x8005:
                return remoteResponse;
            case 0x3041:
                return le32(storage.size());
            case 0x3042:
                return le32(STORAGE_SIZE);
            case 0x3043:
                return le32(storagePointer);
            case 0x3044:
                byte[] all = storage.toByteArray();
                int from = Math.min(storagePointer, all.length);
                storagePointer = Math.min(all.length, from + STORAGE_CHUNK);
                return Arrays.copyOfRange(all, from, storagePointer);
            default:
                return property(register);
        }
    }

    /** Applies a write: 0, or the error code to answer with. */
    private int write(short register, byte[] value) {
        switch (register & 0xffff) {
            case 0x8001:
                // The phone asks for the auth level: a new challenge, and no level until it's answered.
                localChallenge = randomBytes(16);
                authLevel = 0;
                return 0;
            case 0x8003:
                authLevel = localChallenge != null
                        && Arrays.equals(value, CloudStandIn.challengeResponse(authKey, localChallenge)) ? (byte) 0xff : 0;
                return 0;
            case 0x8004:
                remoteResponse = CloudStandIn.challengeResponse(authKey, value);
                return 0;
            case 0x3040:
                if (value.length > 0 && value[0] == 0x01) {
                    storage.reset();
                    storagePointer = 0;
                }
                return 0;
            case 0x3043:
                storagePointer = value.length < 4 ? 0 : ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt();
                return 0;
            case 0x3044:
                if (storage.size() + value.length > STORAGE_SIZE) {
                    return Packet.ErrorType.INVALID_LENGTH.errorCode;
                }
                storage.write(value, 0, value.length);
                return 0;
            default:
                if (!holds(register)) {
                    return Packet.ErrorType.INVALID_REGISTER_ID.errorCode;
                }
                property(register, value);
                return 0;
        }
    }

    /** Sends an answer chain: the payload in chunks of 16 bytes, the CRC after the last; an error or no payload is one bare header. */
    private void answer(int type, short register, int error, byte[] payload) {
        if (error != 0 || payload == null || payload.length == 0) {
            send(READ, header(type, error, register, 0, 0, 0).array());
            return;
        }
        int chunks = (payload.length + CRC + CHUNK - 1) / CHUNK;
        for (int chunk = 0; chunk < chunks; chunk++) {
            int from = chunk * CHUNK;
            int to = Math.min(payload.length, from + CHUNK);
            boolean last = chunk == chunks - 1;
            ByteBuffer packet = header(type, 0, register, chunk, chunks - 1, Math.max(0, to - from) + (last ? CRC : 0));
            if (from < to) {
                packet.put(payload, from, to - from);
            }
            if (last) {
                packet.putShort(ProtocolUtils.calculateCrc16(payload));
            }
            send(READ, packet.array());
        }
    }

    private static ByteBuffer header(int type, int error, short register, int chunk, int last, int dataLength) {
        return ByteBuffer.allocate(4 + dataLength).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) ((type << 6) | (error & 0x3f))).putShort(register).put((byte) ((chunk << 4) | last));
    }

    private static byte[] le32(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }
}
