/*
 * Base checked exception for device problems, which the other exceptions here extend. Its static
 * factory turns a cloud failure into the most specific subtype its error code allows.
 */
package com.estimote.mgmtsdk.common.exceptions;

import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.cloud.model.DeviceSettingsErrors;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.google.gson.JsonSyntaxException;

/**
 * Indicate problem with Estimote devices
 */
public class DeviceConnectionException extends Exception {

    public DeviceConnectionException() {
    }


    public DeviceConnectionException(String detailMessage) {
        super(detailMessage);
    }


    public DeviceConnectionException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }


    public DeviceConnectionException(Throwable throwable) {
        super(throwable);
    }


    /**
     * Maps by the cloud error code: -1 becomes a network error with the cause, 401 an
     * authentication error, 403 NotOwnerException for the given device, 404 "Device not found",
     * and 400 a settings error parsed from the body. Only the -1 branch and the generic fallback
     * keep the cloud exception as cause.
     */
    public static DeviceConnectionException fromCloudException(DeviceId deviceId, EstimoteCloudException ex) {
        switch (ex.errorCode) {
            case -1:
                return new DeviceConnectionException("Network error", ex);
            case 401:
                return new DeviceAuthenticationException("Cloud authorization error");
            case 403:
                return new NotOwnerException(deviceId);
            case 404:
                // server - device not found
                return new DeviceConnectionException("Device not found");
            // Case 400 is last in the switch, so a body that fails to parse falls through to the
            // generic exception below rather than throwing.
            case 400:
                // try to parse server response into field errors
                try {
                    DeviceSettingsErrors errors = InternalEstimoteCloud.createCommonGsonAdapter().fromJson(ex.body, DeviceSettingsErrors.class);
                    return new DeviceConfigurationException(errors);
                } catch (JsonSyntaxException jsonException) {
                    // fallback to default exception
                }
        }
        // Reached for any unlisted code or a failed 400 parse; for example code 500 with body "x"
        // gives "Server error 500: x".
        return new DeviceConnectionException(String.format("Server error %d: %s", ex.errorCode, ex.body), ex);
    }
}
