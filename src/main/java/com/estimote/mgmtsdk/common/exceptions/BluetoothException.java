/*
 * Reports a GATT-level failure, keeping both the GattError and the numeric code. Both appear in
 * the message and stay available through the getters.
 */
package com.estimote.mgmtsdk.common.exceptions;

import com.estimote.coresdk.connection.gatt.GattError;

public class BluetoothException extends DeviceConnectionException {

    private final GattError gattError;
    private final int errorCode;

    public BluetoothException(GattError gattError, int errorCode) {
        super("GATT error " + gattError + " code: " + errorCode);
        this.gattError = gattError;
        this.errorCode = errorCode;
    }


    public int getErrorCode() {
        return errorCode;
    }


    public GattError getGattError() {
        return gattError;
    }

}
