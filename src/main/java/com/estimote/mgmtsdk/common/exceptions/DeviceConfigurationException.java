/*
 * Carries field errors for device settings. Its message is the errors serialized to JSON with the
 * shared Gson adapter, and the object itself stays available through getErrors.
 */
package com.estimote.mgmtsdk.common.exceptions;

import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.cloud.model.DeviceSettingsErrors;

/**
 * Thrown when device settings are wrong.
 */
public class DeviceConfigurationException extends DeviceConnectionException {

    private DeviceSettingsErrors errors;

    public DeviceConfigurationException(DeviceSettingsErrors errors) {
        // Serialization happens once, at construction time.
        super(InternalEstimoteCloud.createCommonGsonAdapter().toJson(errors));
        this.errors = errors;
    }


    public DeviceSettingsErrors getErrors() {
        return errors;
    }
}
