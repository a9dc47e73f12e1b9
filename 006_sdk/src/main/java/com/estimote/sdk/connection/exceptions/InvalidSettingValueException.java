package com.estimote.sdk.connection.exceptions;

import com.estimote.sdk.connection.errors.ErrorCode;
import com.estimote.sdk.connection.internal.SettingId;

/**
 * This exception indicates invalid setting value
 */
public class InvalidSettingValueException extends DeviceConnectionException {

    /**
     * Creates exception
     *
     * @param id setting id
     * @param value invalid value
     */
    public <T> InvalidSettingValueException(SettingId<T> id, T value) {
        // String concatenation calls toString on both arguments, so a null value appears as
        // "null". The generic parameter makes the value's type match the setting's type at compile
        // time.
        super("Invalid value " + value + " for " + id);

    }

    /**
     * Only the message of the error code is kept. Its numeric code is not stored in this
     * exception.
     */
    public InvalidSettingValueException(ErrorCode errorCode) {
        super(errorCode.getMessage());
    }
}
