/*
 * Reads and writes nearable device properties over a Bluetooth LE GATT connection. processServices
 * must run first: it records the auth seed and vector characteristics, finds the read/write
 * characteristic in the generic service and subscribes to its indications, which are handled by
 * responseReceived. writeProperty and readProperty use a property's own characteristic when one is
 * recorded. Otherwise they frame a request (op code, little-endian 16-bit register id, length
 * byte, payload) on the shared read/write characteristic and keep the caller's callback in a field
 * until an indication answers it. Listener registration and disconnect handling do nothing.
 */
package com.estimote.mgmtsdk.connection.protocol.nearables;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.connection.bluerock.BlueRock;
import com.estimote.coresdk.connection.gatt.GattError;
import com.google.common.base.Objects;
import com.estimote.mgmtsdk.common.exceptions.BluetoothException;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.protocol.Protocol;
import com.estimote.mgmtsdk.connection.protocol.characteristic.EstimoteUuid;
import com.estimote.mgmtsdk.feature.settings.mapping.PropertyId;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NearablesProtocol implements Protocol<NearableProperty> {

    private static final UUID GENERIC_SERVICE = UUID.fromString("B9405000-F5F8-466E-AFF9-25556B57FE6D");
    private static final UUID READ_WRITE_CHAR_UUID = UUID.fromString("B9405001-F5F8-466E-AFF9-25556B57FE6D");

    /**
     * Every request frame starts with one of these op codes, and responseReceived treats a
     * response starting with any other byte as an error code.
     */
    private static final byte OP_CODE_WRITE = 0x00, OP_CODE_READ = (byte)0x80;

    /**
     * Set by processServices; the register-based read and write paths use it without a null check,
     * so they rely on that call having found it.
     */
    private BluetoothGattCharacteristic readWriteChar;

    /**
     * Filled only from the auth service, so at most AUTH_SEED and AUTH_VECTOR map here; every
     * other property goes through the register framing on readWriteChar.
     */
    private final Map<NearableProperty, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    /**
     * Pending callbacks that wait for the next indication; responseReceived picks which one to
     * answer from the response's first byte.
     */
    private ReadCallback currentReadCallback;
    private WriteCallback currentWriteCallback;

    @Override
    public boolean processServices(BlueRock blueRock, List<BluetoothGattService> services) {
        BluetoothGattService estimoteService = null;
        // The loop breaks at the generic service, so an auth service listed after it is never
        // recorded.
        for (BluetoothGattService service : services) {
            if (Objects.equal(GENERIC_SERVICE, service.getUuid())) {
                estimoteService = service;
                break;
            } else if (EstimoteUuid.AUTH_SERVICE.equals(service.getUuid())) {
                characteristics.put(NearableProperty.AUTH_SEED,
                        service.getCharacteristic(EstimoteUuid.AUTH_SEED_CHAR));
                characteristics.put(NearableProperty.AUTH_VECTOR,
                        service.getCharacteristic(EstimoteUuid.AUTH_VECTOR_CHAR));
            }
        }
        // If no auth service was seen before the loop ended, processing fails before the generic
        // service is even checked.
        if (characteristics.isEmpty()) {
            return false;
        }
        Preconditions.checkNotNull(estimoteService, "Unable to find Estimote service on this beacon");

        readWriteChar = estimoteService.getCharacteristic(READ_WRITE_CHAR_UUID);
        if (readWriteChar == null) {
            return false;
        }
        // Every register response arrives as an indication on this characteristic; a failed
        // subscription is only logged, and the method still returns true.
        blueRock.indicateCharacteristic(readWriteChar,
                new BlueRock.OperationCallback<BluetoothGattCharacteristic>() {
                    @Override
                    public void onSuccess(BluetoothGattCharacteristic value) {
                        responseReceived(value.getValue());
                    }

                    @Override
                    public void onFailure(GattError error, int status) {
                        L.e(String.format("Unable to register for indication (%s, code=%d)",
                                error.name(), status));
                    }
                });
        return true;
    }

    /**
     * Byte 0 is the echoed op code or an error code; for example {0x80, 0x05, 0x00} hands {0x05,
     * 0x00} to the pending read callback.
     */
    private void responseReceived(byte[] response) {
        if (response[0] == OP_CODE_READ && currentReadCallback != null) {
            byte[] data = new byte[response.length - 1];
            System.arraycopy(response, 1, data, 0, response.length - 1);
            currentReadCallback.onSuccess(data);
        } else if (response[0] == OP_CODE_WRITE && currentWriteCallback != null) {
            // The field is cleared before the callback runs, so a new write started from inside
            // onSuccess is not wiped out afterwards.
            WriteCallback writeCallback = currentWriteCallback;
            currentWriteCallback = null;
            writeCallback.onSuccess();
        } else if (currentWriteCallback != null) {
            WriteCallback writeCallback = currentWriteCallback;
            currentWriteCallback = null;
            writeCallback.onFailure(
                    new DeviceConnectionException(String.format("Error: %x", response[0])));
        } else if (currentReadCallback != null) {
            currentReadCallback.onFailure(
                    new DeviceConnectionException(String.format("Error: %x", response[0])));
        } else {
            L.d("Response unhandled. No callback registered.");
        }
    }

    @Override
    public void onDisconnected(BlueRock blueRock) {

    }

    @Override
    public boolean isAvailable(final PropertyId<NearableProperty> id) {
        // Every property is reported as available, whatever its id.
        return true;// TODO: check if property is supported. notify when user tries to write/read
    }

    @Override
    public void writeProperty(BlueRock blueRock, PropertyId<NearableProperty> id,
                              final byte[] value, final WriteCallback callback) {

        final BluetoothGattCharacteristic characteristic = characteristics.get(id.id);
        if (characteristic != null) {
            characteristic.setValue(value);
            blueRock.writeCharacteristic(characteristic, new BlueRock.OperationCallback<BluetoothGattCharacteristic>() {
                @Override
                public void onSuccess(BluetoothGattCharacteristic config) {
                    callback.onSuccess();
                }

                @Override
                public void onFailure(GattError error, int status) {
                    callback.onFailure(new BluetoothException(error, status));
                }
            });
        } else {
            // Frame size is the property's declared length plus 4 header bytes; property 0x0102
            // with length 2 and value {0xAA, 0xBB} becomes {0x00, 0x02, 0x01, 0x02, 0xAA, 0xBB}.
            final ByteBuffer buf = ByteBuffer.allocate(id.id.length + 4).order(ByteOrder.LITTLE_ENDIAN);
            buf.put(OP_CODE_WRITE);
            buf.putShort(id.id.id);
            buf.put((byte)id.id.length);
            buf.put(value);
            readWriteChar.setValue(buf.array());

            // The write's real result comes back as an indication, so the GATT success handler is
            // empty; the callback is stored before the write starts so that a fast indication
            // still finds it.
            currentWriteCallback = callback;
            blueRock.writeCharacteristic(readWriteChar, new BlueRock.OperationCallback<BluetoothGattCharacteristic>() {
                @Override
                public void onSuccess(BluetoothGattCharacteristic config) {

                }

                @Override
                public void onFailure(GattError error, int status) {
                    // Clearing the field on failure stops a later indication from being reported
                    // to a caller who was already told the write failed.
                    currentWriteCallback = null;
                    callback.onFailure(new BluetoothException(error, status));
                }
            });
        }
    }

    @Override
    public void readProperty(BlueRock blueRock, final PropertyId<NearableProperty> id,
                             final ReadCallback callback) {

        final BluetoothGattCharacteristic characteristic = characteristics.get(id.id);
        if (characteristic != null) {
            // Directly mapped properties return the characteristic's raw value, with no op code to
            // strip.
            blueRock.readCharacteristic(characteristic, new BlueRock.OperationCallback<BluetoothGattCharacteristic>() {
                @Override
                public void onSuccess(BluetoothGattCharacteristic config) {
                    callback.onSuccess(config.getValue());
                }

                @Override
                public void onFailure(GattError error, int status) {
                    callback.onFailure(new BluetoothException(error, status));
                }
            });
        } else {
            // A read request is only the 4-byte header with no payload; the register's value
            // arrives later through responseReceived.
            final ByteBuffer buf = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
            buf.put(OP_CODE_READ);
            buf.putShort(id.id.id);
            buf.put((byte)id.id.length);
            readWriteChar.setValue(buf.array());
            // Only one read and one write can be pending; a new request replaces the earlier
            // callback. The write callback is cleared once it completes; the read one is not.
            currentReadCallback = callback;
            blueRock.writeCharacteristic(readWriteChar, new BlueRock.OperationCallback<BluetoothGattCharacteristic>() {
                @Override
                public void onSuccess(BluetoothGattCharacteristic config) {

                }

                @Override
                public void onFailure(GattError error, int status) {
                    // A failed request write is reported here with the register id in hex, without
                    // going through the indication path.
                    callback.onFailure(new DeviceConnectionException(String.format(
                            "Unable to read from register %x (%s, code=%d)",
                            id.id.id, error.name(), status)));
                }
            });
        }
    }

    /**
     * Per-property listeners are not supported: both registering and removing a listener do
     * nothing.
     */
    @Override
    public void setPropertyListener(BlueRock blueRock, final PropertyId<NearableProperty> id,
                                    final ReadCallback listener) {

    }

    @Override
    public void removePropertyListener(BlueRock blueRock, final PropertyId<NearableProperty> id) {
    }

}
