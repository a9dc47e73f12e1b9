/*
 * Reports a rejected setting value. The message either names the value and the setting id, or
 * copies the message of an ErrorCode.
 */
package com.estimote.mgmtsdk.common.exceptions;

import com.estimote.mgmtsdk.common.errors.ErrorCode;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;

public class InvalidSettingValueException extends DeviceConnectionException {

    public <T> InvalidSettingValueException(SettingId<T> id, T value) {
        super("Invalid value " + value + " for " + id);
    }

    public InvalidSettingValueException(ErrorCode errorCode) {
        super(errorCode.getMessage());
    }
}
