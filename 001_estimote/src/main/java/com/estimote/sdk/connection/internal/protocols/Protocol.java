package com.estimote.sdk.connection.internal.protocols;

import android.bluetooth.BluetoothGattService;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.internal.bluerock.BlueRock;

import java.util.List;

/**
 * One device-side communication scheme; T is the property identifier type used by PropertyId.
 */
public interface Protocol<T> {
    /**
     * Discovers all additional services this protocol needs and stores them.
     * @param services list of all services on the Bluetooth device
     * @return true if the device supports this protocol
     */
    boolean processServices(BlueRock blueRock, List<BluetoothGattService> services);

    /**
     * Clears the state after closing the connection
     */
    void onDisconnected(BlueRock blueRock);

    /**
     * Allows to dynamically check if a property is available based on the hardware and firmware version.
     * @param id property to check
     * @return true if the property is valid
     */
    boolean isAvailable(PropertyId<T> id);

    /**
     * Writes the property value to Bluetooth device
     * @param id property to write
     * @param bytes the serialized new value
     * @param callback callback for handling events
     */
    void writeProperty(BlueRock blueRock, PropertyId<T> id, byte[] bytes, WriteCallback callback);

    /**
     * Reads the property value from Bluetooth device
     * @param id property to read
     * @param callback callback for handling events
     */
    void readProperty(BlueRock blueRock, PropertyId<T> id, ReadCallback callback);

    /**
     * Listens for changes in the specified property on the Bluetooth device.
     * onSuccess callback will be called every time the property changes.
     * onFailure callback will contain the reason for setup failure rather than reason for device disconnection
     */
    void setPropertyListener(BlueRock blueRock, PropertyId<T> id, ReadCallback callback);

    /**
     * Stops listening for changes in the specified property.
     */
    void removePropertyListener(BlueRock blueRock, PropertyId<T> id);

    public interface WriteCallback {
        void onSuccess();

        void onFailure(DeviceConnectionException exception);
    }

    public interface ReadCallback {
        void onSuccess(byte[] bytes);

        void onFailure(DeviceConnectionException exception);
    }
}
