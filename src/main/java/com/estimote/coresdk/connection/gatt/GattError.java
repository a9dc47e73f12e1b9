package com.estimote.coresdk.connection.gatt;

import android.bluetooth.BluetoothGatt;

/**
 * What a failed GATT operation or connection attempt reported, named after its status code.
 */
public enum GattError {
    READ_NOT_PERMITTED(BluetoothGatt.GATT_READ_NOT_PERMITTED),
    WRITE_NOT_PERMITTED(BluetoothGatt.GATT_WRITE_NOT_PERMITTED),
    INSUFFICIENT_AUTHENTICATION(BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION),
    REQUEST_NOT_SUPPORTED(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED),
    INVALID_OFFSET(BluetoothGatt.GATT_INVALID_OFFSET),
    INVALID_ATTRIBUTE_LENGTH(BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH),
    INSUFFICIENT_ENCRYPTION(BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION),
    /** The stack's generic error, 133; BlueRock recovers from it while connecting. */
    GATT_ERROR(133),
    CONNECTION_CONGESTED(BluetoothGatt.GATT_CONNECTION_CONGESTED),
    FAILURE(BluetoothGatt.GATT_FAILURE),
    /** BlueRock's own marker (status -2): the operation was asked for while not connected. */
    DISCONNECTED(-2),
    /** Any other status, and a connection attempt that timed out. */
    UNKNOWN(-1);

    /**
     * Status codes should stay distinct across constants, since lookup returns the first match in
     * declaration order.
     */
    private final int gattStatus;

    GattError(int gattStatus) {
        this.gattStatus = gattStatus;
    }

    /**
     * Scans values() in order. For example, status 133 yields GATT_ERROR, and a code no constant
     * lists yields UNKNOWN.
     */
    public static GattError getGettError(int gattStatus) {
        for (GattError error : values()) {
            if (error.gattStatus == gattStatus) {
                return error;
            }
        }
        return UNKNOWN;
    }
}
