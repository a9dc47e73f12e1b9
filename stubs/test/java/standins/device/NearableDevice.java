// Stand-in for a nearable (sticker), a device these machines don't have: an auth service (the seed
// and vector of the key exchange, under the fixed key and the reversed identifier as address) listed
// before the generic service, whose one characteristic carries register frames. The phone writes
// [opcode, register (little-endian), length, value]: opcode 00 writes the value, 80 reads; the
// sticker indicates [00] for a write, [80, value...] for a read, [7F] for a register it doesn't have.
// It advertises the nearable frame (manufacturer data of protocol 1 with its identifier).
package standins.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.estimote.coresdk.common.internal.utils.AuthMath;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.estimote.mgmtsdk.connection.protocol.characteristic.EstimoteUuid;
import com.estimote.mgmtsdk.connection.protocol.nearables.NearableProperty;
import com.estimote.mgmtsdk.connection.protocol.nearables.NearablePropertyDescriptors;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

import okio.ByteString;
import standins.cloud.CloudStandIn;

public final class NearableDevice extends DeviceStandIn {

    public static final UUID GENERIC_SERVICE = UUID.fromString("B9405000-F5F8-466E-AFF9-25556B57FE6D");
    public static final UUID READ_WRITE = UUID.fromString("B9405001-F5F8-466E-AFF9-25556B57FE6D");
    private static final int READ_WRITE_PROPERTIES = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final byte OP_WRITE = 0x00, OP_READ = (byte) 0x80, ERROR = 0x7f;

    public final DeviceId deviceId;
    private long seedSecret;
    private long phoneSeed;
    private boolean authenticated;

    /** A sticker with firmware SA1.4.0 on hardware SD1.0, in range, broadcasting as a nearable. */
    @SuppressWarnings("unchecked")
    public NearableDevice(String identifierHex, String mac) {
        super(mac, "00", NearablePropertyDescriptors.propertyDescriptorList, NearableProperty.APP_SOFTWARE_VERSION);
        this.deviceId = DeviceId.fromString(identifierHex);
        addService(EstimoteUuid.AUTH_SERVICE, EstimoteUuid.AUTH_SEED_CHAR, READ_WRITE_PROPERTIES,
                EstimoteUuid.AUTH_VECTOR_CHAR, READ_WRITE_PROPERTIES);
        addService(GENERIC_SERVICE, READ_WRITE, READ_WRITE_PROPERTIES | BluetoothGattCharacteristic.PROPERTY_INDICATE);
        firmware("SA1.4.0");
        set(SettingId.HARDWARE_VERSION, "SD1.0").set(SettingId.APPLICATION_GIT_COMMIT_HASH, "5a1c0de")
                .set(SettingId.BOOTLOADER_GIT_COMMIT_HASH, "5b0071d").set(SettingId.NEARABLE_INTERVAL, 1500)
                .set(SettingId.NEARABLE_TX_POWER, -4).set(SettingId.NEARABLE_EDDYSTONE_URL, "https://example.com")
                .set(SettingId.NEARABLE_MAJOR, 300).set(SettingId.NEARABLE_MINOR, 3)
                .set(SettingId.NEARABLE_UUID, UUID.fromString("D0D3FA86-CA76-45EC-9BD9-6AF4AC37A58F"));
        property(NearableProperty.MOTION_ONLY_ADV_EN, new byte[]{0});
        property(NearableProperty.MODE_SEL, new byte[]{0});
        inRange();
    }

    @Override
    public NearableDevice registerIn(CloudStandIn cloud, String ownerEmail) {
        if (cloud.nearable(deviceId.toHexString()) == null) {
            cloud.addNearable(ownerEmail, "{\"identifier\": \"" + deviceId.toHexString() + "\", \"type\": \"shoe\"}");
        }
        return this;
    }

    /** Flags, then the nearable frame: protocol 1, identifier, hardware, firmware, readings. */
    @Override
    protected byte[] advertisement() {
        return ByteString.decodeHex("02010617ff5d0101" + deviceId.toHexString() + "04816841354000c0450a47").toByteArray();
    }

    @Override
    protected void onLinked() {
        authenticated = false;
        phoneSeed = -1;
    }

    @Override
    protected byte[] onRead(UUID characteristic) {
        if (EstimoteUuid.AUTH_SEED_CHAR.equals(characteristic)) {
            return phoneSeed < 0 ? null : ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(AuthMath.firstStepSecret(seedSecret)).array();
        }
        return READ_WRITE.equals(characteristic) ? new byte[0] : null;
    }

    @Override
    protected int onWrite(UUID characteristic, byte[] value) {
        if (EstimoteUuid.AUTH_SEED_CHAR.equals(characteristic)) {
            phoneSeed = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
            seedSecret = AuthMath.randomUnsignedInt();
        } else if (EstimoteUuid.AUTH_VECTOR_CHAR.equals(characteristic)) {
            byte[] reversed = deviceId.toBytes();
            for (int i = 0, j = reversed.length - 1; i < j; i++, j--) {
                byte b = reversed[i];
                reversed[i] = reversed[j];
                reversed[j] = b;
            }
            authenticated = phoneSeed >= 0 && Arrays.equals(value,
                    AuthMath.secondStepSecret(seedSecret, phoneSeed, MacAddress.fromBytes(reversed), AuthMath.FIXED_KEY));
        } else if (READ_WRITE.equals(characteristic) && value.length >= 4) {
            frame(value);
        } else {
            return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    private void frame(byte[] frame) {
        short id = (short) ((frame[1] & 0xff) | (frame[2] & 0xff) << 8);
        NearableProperty property = null;
        for (NearableProperty p : NearableProperty.values()) {
            if (p.id == id && p != NearableProperty.AUTH_SEED && p != NearableProperty.AUTH_VECTOR && holds(p)) {
                property = p;
            }
        }
        if (property == null || (frame[0] == OP_WRITE && !authenticated)) {
            send(READ_WRITE, new byte[]{ERROR});
        } else if (frame[0] == OP_READ) {
            byte[] value = property(property);
            send(READ_WRITE, ByteBuffer.allocate(1 + value.length).put(OP_READ).put(value).array());
        } else {
            property(property, Arrays.copyOfRange(frame, 4, Math.min(frame.length, 4 + (frame[3] & 0xff))));
            send(READ_WRITE, new byte[]{OP_WRITE});
        }
    }
}
