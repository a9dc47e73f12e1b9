/*
 * Reports device settings that were rejected during configuration. The message is the
 * DeviceSettingsErrors object serialized to JSON by the common Gson adapter, and the same object
 * is kept for getErrors.
 */
package com.estimote.sdk.connection.exceptions;

import com.estimote.sdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.sdk.cloud.model.DeviceSettingsErrors;

/**
 * This exception indicate error configuration of the device
 */
public class DeviceConfigurationException extends DeviceConnectionException {

    private DeviceSettingsErrors errors;

    public DeviceConfigurationException(DeviceSettingsErrors errors) {
        super(InternalEstimoteCloud.createCommonGsonAdapter().toJson(errors));
        this.errors = errors;
    }

    public DeviceSettingsErrors getErrors() {
        return errors;
    }
}
