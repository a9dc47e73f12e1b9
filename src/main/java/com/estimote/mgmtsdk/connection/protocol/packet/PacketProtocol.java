/*
 * Implements the register protocol over one GATT service. Requests are written to a write
 * characteristic, and every response or unsolicited update arrives as a notification on a read
 * characteristic and is fed to a PacketProcessor. processServices must succeed first, since it
 * sets readChar and writeChar and installs the subscription all later calls rely on. Writes send a
 * chain of frames one after another, and reads send a single header-only READ frame. In both cases
 * a one-shot listener registered under the property id turns the device's reply into the caller's
 * callback, while NOTIFY frames go to the per-property listeners kept in notifications.
 */
package com.estimote.mgmtsdk.connection.protocol.packet;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.connection.bluerock.BlueRock;
import com.estimote.coresdk.connection.gatt.GattError;
import com.google.common.base.Objects;
import com.estimote.mgmtsdk.common.exceptions.BluetoothException;
import com.estimote.mgmtsdk.common.exceptions.OperationException;
import com.estimote.mgmtsdk.connection.protocol.Protocol;
import com.estimote.mgmtsdk.feature.settings.mapping.PropertyId;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

@TargetApi(18)
public class PacketProtocol implements Protocol<Short> {

    private static final UUID ESTIMOTE_SERVICE = UUID.fromString("6C371000-D2CC-11E4-9A1F-0002A5D5C51B");
    private static final UUID READ_CHAR_UUID = UUID.fromString("6C371002-D2CC-11E4-9A1F-0002A5D5C51B");
    private static final UUID WRITE_CHAR_UUID = UUID.fromString("6C371001-D2CC-11E4-9A1F-0002A5D5C51B");

    private PacketProcessor packetProcessor = new PacketProcessor();

    /**
     * Callbacks for NOTIFY messages keyed by property id; there is at most one per id, and a later
     * setPropertyListener replaces the earlier one.
     */
    private Map<Short, Protocol.ReadCallback> notifications = new HashMap<>();
    private BluetoothGattCharacteristic readChar;
    private BluetoothGattCharacteristic writeChar;

    @Override
    public boolean processServices(final BlueRock blueRock, List<BluetoothGattService> services) {
        BluetoothGattService estimoteService = null;

        for (BluetoothGattService service : services) {
            if (Objects.equal(ESTIMOTE_SERVICE, service.getUuid())) {
                estimoteService = service;
                break;
            }
        }

        if (estimoteService == null) {
            L.w("Estimote Service not found on device");
            return false;
        }

        readChar = estimoteService.getCharacteristic(READ_CHAR_UUID);
        if (readChar == null) {
            L.w("Read characteristic not found");
            return false;
        }

        writeChar = estimoteService.getCharacteristic(WRITE_CHAR_UUID);
        if (writeChar == null) {
            L.w("Write characteristic not found");
            return false;
        }

        if (blueRock == null) {
            L.w("BlueRock is null. DeviceConnection was probably closed.");
            return false;
        }

        blueRock.disableAllNotifications(readChar);
        // Each notification value on readChar is handed to the processor, which buffers frames
        // until a message is complete.
        blueRock.notifyCharacteristic(readChar, new BlueRock.OperationCallback<BluetoothGattCharacteristic>() {
            @Override
            public void onSuccess(BluetoothGattCharacteristic characteristic) {
                packetProcessor.dataReceived(characteristic.getValue());
            }

            @Override
            public void onFailure(GattError gattError, int errorCode) {
                L.e("Unable to register for READ characteristic", new BluetoothException(gattError, errorCode));
            }
        });

        // Handles NOTIFY messages by looking up the callback for the register id cast to a short.
        // Ids with no registered callback are dropped, and device or packet errors are only
        // logged.
        packetProcessor.setNotificationsListener(new PacketProcessor.PacketListener() {
            @Override
            public void onPacketReceived(int registerId, byte[] data) {
                Protocol.ReadCallback callback = notifications.get((short) registerId);
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }

            @Override
            public void onDeviceError(int registerId, byte errorCode, Packet.ErrorType error) {
                L.e("Device error " + error + " code=" + errorCode);
            }

            @Override
            public void onPacketError(PacketError error) {
                L.e("Packet error " + error);
            }
        });

        return true;
    }

    @Override
    public void onDisconnected(BlueRock blueRock) {
        blueRock.disableAllNotifications(readChar);
        // Clearing the processor drops buffered frames and pending read and write listeners, so
        // their callbacks are never called after this disconnect.
        packetProcessor.reset();
    }

    @Override
    public boolean isAvailable(PropertyId<Short> property) {
        // Every property is reported as supported by this protocol.
        return true;
    }

    @Override
    public void writeProperty(final BlueRock blueRock, final PropertyId<Short> property, byte[] data, final Protocol.WriteCallback callback) {
        Preconditions.checkNotNull(data, "Data cannot be null");
        Preconditions.checkNotNull(property, "Property cannot be null");
        final List<byte[]> packets = packetProcessor.createPacketChain(Packet.PacketType.WRITE, property.id, data);
        final Queue<byte[]> packetQueue = new LinkedList<>(packets);
        // Registered before the first frame goes out, so a reply cannot arrive before a listener
        // exists.
        packetProcessor.setPacketListener(property.id, new PacketProcessor.PacketListener() {
            @Override
            public void onPacketReceived(int registerId, byte[] data) {
                callback.onSuccess();
            }

            @Override
            public void onDeviceError(int registerId, byte errorCode, Packet.ErrorType error) {
                callback.onFailure(new OperationException(error, registerId));
            }

            @Override
            public void onPacketError(PacketError error) {
                callback.onFailure(new PacketException(error, property.id));
            }
        });

        sendPacket(blueRock, packetQueue, callback);
    }

    /**
     * Sends frames strictly one at a time: the next frame is polled only from the previous write's
     * success callback. A write failure reports a BluetoothException and stops the chain, leaving
     * the rest of the queue unsent.
     */
    private void sendPacket(final BlueRock blueRock, final Queue<byte[]> packetQueue, final Protocol.WriteCallback callback) {
        if (packetQueue.isEmpty()) {
            return;
        }

        byte[] data = packetQueue.poll();

        writeChar.setValue(data);

        blueRock.writeCharacteristicNoResponse(writeChar, new BlueRock.OperationCallback<BluetoothGattCharacteristic>() {
            @Override
            public void onSuccess(BluetoothGattCharacteristic characteristic) {
                sendPacket(blueRock, packetQueue, callback);
            }

            @Override
            public void onFailure(GattError gattError, int errorCode) {
                callback.onFailure(new BluetoothException(gattError, errorCode));
            }
        });
    }

    @Override
    public void readProperty(BlueRock blueRock, final PropertyId<Short> property, final Protocol.ReadCallback callback) {
        // A read request is a single header-only READ frame, chunk 0 of 0; the value comes back as
        // notifications on readChar.
        byte[] packetData = packetProcessor.assemblePacket(Packet.PacketType.READ, property.id, (byte) 0, (byte) 0, new byte[0], 0, 0);
        writeChar.setValue(packetData);

        packetProcessor.setPacketListener(property.id, new PacketProcessor.PacketListener() {
            @Override
            public void onPacketReceived(int registerId, byte[] data) {
                callback.onSuccess(data);
            }

            @Override
            public void onDeviceError(int registerId, byte errorCode, Packet.ErrorType error) {
                L.e("Device error " + error + " code = " + errorCode);
                callback.onFailure(new OperationException(error, registerId));
            }

            @Override
            public void onPacketError(PacketError error) {
                L.e("Packet error " + error);
                callback.onFailure(new PacketException(error, property.id));
            }
        });

        // A successful write needs no action because the result arrives through the listener
        // registered above; only a failed write is reported here.
        blueRock.writeCharacteristicNoResponse(writeChar, new BlueRock.OperationCallback<BluetoothGattCharacteristic>() {
            @Override
            public void onSuccess(BluetoothGattCharacteristic characteristic) {
            }

            @Override
            public void onFailure(GattError gattError, int errorCode) {
                callback.onFailure(new BluetoothException(gattError, errorCode));
            }
        });
    }

    @Override
    public void setPropertyListener(BlueRock blueRock, PropertyId<Short> property, Protocol.ReadCallback listener) {
        // Only stores the callback; the notification subscription itself is set up in
        // processServices.
        notifications.put(property.id, listener);
    }

    @Override
    public void removePropertyListener(BlueRock blueRock, PropertyId<Short> property) {
        notifications.remove(property.id);
    }

}
