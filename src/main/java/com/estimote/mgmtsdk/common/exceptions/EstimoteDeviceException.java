/*
 * Exception carrying a public integer error code. The negative constants name known cases, and
 * each constructor sets the code alongside an optional message and cause.
 */
package com.estimote.mgmtsdk.common.exceptions;

import com.estimote.coresdk.common.exception.EstimoteException;

public class EstimoteDeviceException extends EstimoteException {

    public static final int ERROR_CODE_BEACON_NOT_AUTHORIZED = -1;
    public static final int ERROR_CODE_BEACON_CONNECTION_FAILED = -2;
    public static final int ERROR_CODE_SERVER_GENERIC = -3;

    public static final int ERROR_CODE_INVALID_VALUE = -4;

    public final int errorCode;

    /**
     * No message is set, so the code is the only detail.
     */
    public EstimoteDeviceException(int errorCode) {
        this.errorCode = errorCode;
    }


    public EstimoteDeviceException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }


    public EstimoteDeviceException(int errorCode, String message, Exception innerException) {
        super(message, innerException);

        this.errorCode = errorCode;
    }


    public EstimoteDeviceException(int errorCode, Exception innerException) {
        // The message is built from the code, for example -2 gives "Error code -2".
        super(String.format("Error code %d", errorCode), innerException);
        this.errorCode = errorCode;
    }
}
