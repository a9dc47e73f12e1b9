// Stand-in for a configurable beacon (a device these machines don't have), on Robolectric's Bluetooth
// shadows: while in range it takes the app's GATT connections to its address (the BluetoothDevice
// shadow's connection interceptor), offers its services for discovery, answers reads from its own
// property values, applies writes, sends notifications and indications to subscribed
// characteristics and reports its signal strength. The subclasses speak the protocols the device
// SDK selects: PacketDevice (packet protocol), CharacteristicDevice (one characteristic per
// setting), NearableDevice (register frames). Settings are held as the bytes the SDK's property
// descriptors read and write; set/get take them as typed values. Answers travel RADIO_DELAY_MS on
// the main looper's clock.
package standins.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.estimote.coresdk.recognition.utils.MacAddress;
import com.estimote.mgmtsdk.feature.settings.api.MotionState;
import com.estimote.mgmtsdk.feature.settings.mapping.BasicTypesConverters;
import com.estimote.mgmtsdk.feature.settings.mapping.BeaconPropertyConverters;
import com.estimote.mgmtsdk.feature.settings.mapping.DeviceProperty;
import com.estimote.mgmtsdk.feature.settings.mapping.PropertyDescriptor;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;
import com.estimote.mgmtsdk.feature.settings.mapping.Version;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okio.ByteString;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import standins.ble.BleBeacon;

public abstract class DeviceStandIn {

    /** Time an answer takes over the air, on the main looper's clock. */
    public static final long RADIO_DELAY_MS = 5;
    static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final SecureRandom RANDOM = new SecureRandom();

    public final MacAddress macAddress;
    private final String address;
    private final List<PropertyDescriptor> descriptors;
    private final Object versionProperty;
    private final Map<Object, byte[]> properties = new LinkedHashMap<>();
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final Map<UUID, byte[]> subscriptions = new HashMap<>();
    private final Handler radio = new Handler(Looper.getMainLooper());
    private BluetoothGatt link;
    private BluetoothGattCallback central;
    private boolean listed;
    private int rssi = -60;
    protected byte[] authKey;

    /**
     * @param descriptors     the SDK's property descriptors of the protocol this device speaks
     * @param versionProperty the property holding the firmware version string
     */
    protected DeviceStandIn(String mac, String authKeyHex, List<PropertyDescriptor> descriptors, Object versionProperty) {
        this.macAddress = MacAddress.fromString(mac);
        this.address = macAddress.toStandardString();
        this.authKey = ByteString.decodeHex(authKeyHex.toLowerCase()).toByteArray();
        this.descriptors = descriptors;
        this.versionProperty = versionProperty;
    }

    // ---------------------------------------------------------------------------------------------
    // What runs and tests set and read
    // ---------------------------------------------------------------------------------------------

    /** Running firmware, as the device reports it (e.g. "4.12.0", "A3.2.0"; "B..." is the bootloader). */
    public DeviceStandIn firmware(String version) {
        properties.put(versionProperty, version.getBytes(StandardCharsets.US_ASCII));
        return this;
    }

    public Version firmware() {
        return Version.fromString(new String(properties.get(versionProperty), StandardCharsets.US_ASCII));
    }

    /** The key the device authenticates with (hex); one unlike the cloud's makes authentication fail. */
    public DeviceStandIn authKey(String hex) {
        authKey = ByteString.decodeHex(hex.toLowerCase()).toByteArray();
        return this;
    }

    /** Sets a setting the device holds, encoded as the SDK's descriptor for this firmware reads it. */
    public <T> DeviceStandIn set(SettingId<T> setting, T value) {
        PropertyDescriptor<T> d = descriptor(setting);
        byte[] bytes;
        try {
            bytes = d.converter.toBytes(properties.get(d.propertyId.id), value);
        } catch (UnsupportedOperationException readOnly) {
            bytes = reading(d.converter, value);
        }
        properties.put(d.propertyId.id, bytes);
        return this;
    }

    /** The setting's value as the device now holds it (null when it holds none). */
    public <T> T get(SettingId<T> setting) {
        PropertyDescriptor<T> d = descriptor(setting);
        byte[] bytes = properties.get(d.propertyId.id);
        return bytes == null ? null : d.converter.fromBytes(bytes);
    }

    /** Raw bytes of a property (a packet register, a characteristic's UUID, a nearable property). */
    public byte[] property(Object id) {
        byte[] bytes = properties.get(id);
        return bytes == null ? null : bytes.clone();
    }

    public DeviceStandIn property(Object id, byte[] value) {
        properties.put(id, value.clone());
        return this;
    }

    protected boolean holds(Object id) {
        return properties.containsKey(id);
    }

    /** Signal strength at the phone, in advertisements and for readRemoteRssi. */
    public DeviceStandIn rssi(int dbm) {
        rssi = dbm;
        if (link != null) {
            shadowOf(link).setRssi(dbm);
        }
        return this;
    }

    public int rssi() {
        return rssi;
    }

    /** The device's advertisement, to put before scanners (startAdvertising) or to scan once. */
    public BleBeacon beacon() {
        return new BleBeacon(address, rssi, advertisement());
    }

    protected abstract byte[] advertisement();

    /** Makes the cloud stand-in know this device under its owner, unless it knows it already. */
    public abstract DeviceStandIn registerIn(standins.cloud.CloudStandIn cloud, String ownerEmail);

    // ---------------------------------------------------------------------------------------------
    // Range and link
    // ---------------------------------------------------------------------------------------------

    /** Takes connections from now on (devices start in range). */
    public DeviceStandIn inRange() {
        shadowOf(bluetoothDevice()).setGattConnectionInterceptor(this::linked);
        return this;
    }

    /** Drops the link, if any, and takes no more connections. */
    public DeviceStandIn outOfRange() {
        shadowOf(bluetoothDevice()).setGattConnectionInterceptor(null);
        disconnect();
        return this;
    }

    /** The device drops the link, as when its radio resets. */
    public void disconnect() {
        BluetoothGatt gatt = link;
        link = null;
        if (gatt != null && !shadowOf(gatt).isClosed()) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    public boolean isConnected() {
        return link != null && !shadowOf(link).isClosed();
    }

    /** Whether the phone subscribed to notifications or indications of this characteristic on this link. */
    public boolean isSubscribed(UUID characteristic) {
        byte[] cccd = subscriptions.get(characteristic);
        return isConnected() && cccd != null && cccd.length > 0 && (cccd[0] & 0x03) != 0;
    }

    private BluetoothDevice bluetoothDevice() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    private void linked(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
        }
        central = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        shadow.setRssi(rssi);
        link = gatt;
        subscriptions.clear();
        onLinked();
        radio.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (link != gatt) {
                    return;
                }
                if (!listed) {
                    // The platform lists the device among its GATT connections while linked.
                    BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
                            .getSystemService(Context.BLUETOOTH_SERVICE);
                    shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, bluetoothDevice());
                    listed = true;
                }
                shadow.notifyConnection(address);
            }
        }, RADIO_DELAY_MS);
    }

    // ---------------------------------------------------------------------------------------------
    // For the protocols
    // ---------------------------------------------------------------------------------------------

    /** A new link began: per-link state (authentication, partial packets) starts over. */
    protected abstract void onLinked();

    /** The phone read a characteristic: its value, or null to refuse the read. */
    protected abstract byte[] onRead(UUID characteristic);

    /** The phone wrote a characteristic: a GATT status. */
    protected abstract int onWrite(UUID characteristic, byte[] value);

    /**
     * Adds a primary service of characteristics (uuid, properties); services are discovered in the
     * order they are added. Characteristics that notify or indicate get a client configuration.
     */
    protected void addService(UUID uuid, Object... characteristicsAndProperties) {
        BluetoothGattService service = new OrderedService(uuid, services.size());
        for (int i = 0; i < characteristicsAndProperties.length; i += 2) {
            UUID id = (UUID) characteristicsAndProperties[i];
            int props = (Integer) characteristicsAndProperties[i + 1];
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id, props,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if ((props & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            c.setValue(new byte[0]);
            service.addCharacteristic(c);
            characteristics.put(id, c);
        }
        services.add(service);
    }

    /** Sends a value to the phone as a notification or indication, if it subscribed on this link. */
    protected void send(final UUID characteristic, final byte[] value) {
        final BluetoothGatt gatt = link;
        radio.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (gatt != link || !isSubscribed(characteristic)) {
                    return;
                }
                BluetoothGattCharacteristic c = characteristics.get(characteristic);
                c.setValue(value);
                central.onCharacteristicChanged(gatt, c);
            }
        }, RADIO_DELAY_MS);
    }

    @SuppressWarnings("unchecked")
    protected <T> PropertyDescriptor<T> descriptor(SettingId<T> setting) {
        PropertyDescriptor<T> found = null;
        Version version = firmware();
        for (PropertyDescriptor d : descriptors) {
            if (d.id == setting && d.propertyId != null && d.converter != null && version.compareTo(d.availableFrom) >= 0) {
                found = d;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException(setting + " is not a property of this device at firmware " + version);
        }
        return found;
    }

    /** A reading the phone can't write (a sensor, the battery), in the device's own encoding of it. */
    private static byte[] reading(DeviceProperty.Converter<?> converter, Object value) {
        ByteBuffer bytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        if (converter == BeaconPropertyConverters.TEMPERATURE) {
            bytes.putShort((short) Math.round((Float) value * 256));
        } else if (converter == BeaconPropertyConverters.BATTERY_VOLTAGE_CONVERTER) {
            bytes.putShort((short) Math.round((Float) value * 1000));
        } else if (converter == BeaconPropertyConverters.BATTERY_CONVERTER) {
            bytes.put((byte) Math.round((Float) value / 0.03f));
        } else if (converter == BeaconPropertyConverters.BATTERY_PERCENTAGE_CONVERTER) {
            bytes.put(((Integer) value).byteValue());
        } else if (converter == BeaconPropertyConverters.ACCELEROMETER_STATE_CONVERTER) {
            bytes.put((byte) (value == MotionState.MOVING ? 1 : 0));
        } else if (converter == BeaconPropertyConverters.ACCELEROMETER_COUNTER_CONVERTER) {
            bytes.putInt(((Long) value).intValue());
        } else if (converter == BasicTypesConverters.AMBIENT_LIGHT || converter == BasicTypesConverters.PRESSURE_VALUE_CONVERTER) {
            bytes.putInt(Math.round((Float) value * 256));
        } else {
            throw new IllegalArgumentException("No reading of " + converter);
        }
        return Arrays.copyOf(bytes.array(), bytes.position());
    }

    static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    static String hex(byte[] bytes) {
        return ByteString.of(bytes).hex();
    }

    /** The device's side of the link: the phone's requests reach the device before their answers. */
    private final class Link extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            central.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            central.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = onRead(characteristic.getUuid());
            // On a refused read this stub clears the characteristic's value to empty bytes, unlike
            // Android, which stores a read value only when the status is GATT_SUCCESS and
            // otherwise leaves the previous value in place.
            characteristic.setValue(value == null ? new byte[0] : value);
            central.onCharacteristicRead(gatt, characteristic, value == null ? BluetoothGatt.GATT_READ_NOT_PERMITTED : status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            central.onCharacteristicWrite(gatt, characteristic, onWrite(characteristic.getUuid(), characteristic.getValue()));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            subscriptions.put(descriptor.getCharacteristic().getUuid(), descriptor.getValue());
            central.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            central.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            central.onMtuChanged(gatt, mtu, status);
        }
    }

    /**
     * A service listed in the order the device adds it: the shadow keeps discoverable services in a
     * hash set, and a real device lists its services by handle.
     */
    private static final class OrderedService extends BluetoothGattService {
        private final int handle;

        OrderedService(UUID uuid, int handle) {
            super(uuid, SERVICE_TYPE_PRIMARY);
            this.handle = handle;
        }

        @Override
        public int hashCode() {
            return handle;
        }

        @Override
        public boolean equals(Object o) {
            return this == o;
        }
    }
}
