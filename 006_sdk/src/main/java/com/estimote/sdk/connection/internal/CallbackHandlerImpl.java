/*
 * Wraps caller callbacks so that, once drop is called, no further result, progress report or error
 * reaches them. Each wrap overload returns a forwarding callback that reads the shared dropped
 * flag on every call, so one drop silences every wrapper this handler made, including ones made
 * before the drop. Results must be delivered through the wrapped callback, not the original, for
 * drop to have any effect. Nothing resets the flag, so a dropped handler stays silent.
 */
package com.estimote.sdk.connection.internal;

import com.estimote.sdk.cloud.model.DeviceFirmware;
import com.estimote.sdk.connection.DeviceConnection;
import com.estimote.sdk.connection.errors.ErrorCode;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.settings.CallbackHandler;
import com.estimote.sdk.connection.settings.DeviceSetting;
import com.estimote.sdk.connection.settings.SettingCallback;

public class CallbackHandlerImpl implements CallbackHandler {

    /**
     * Set by drop and never cleared; each wrapper reads it when a result arrives, not when the
     * wrapper is created.
     */
    private boolean dropped;

    @Override
    public void drop() {
        dropped = true;
    }

    /**
     * The flag is checked inside each forwarding method rather than here, so a wrapper handed out
     * before drop still stops forwarding afterwards; the other overloads work the same way.
     */
    public <T> SettingCallback<T> wrap(final SettingCallback<T> callback) {
        return new SettingCallback<T>() {
            @Override
            public void onSuccess(T value) {
                if (!dropped) callback.onSuccess(value);
            }

            @Override
            public void onFailure(DeviceConnectionException exception) {
                if (!dropped) callback.onFailure(exception);
            }
        };
    }

    public DeviceConnection.FirmwareUpdateCallback wrap(final DeviceConnection.FirmwareUpdateCallback callback) {
        return new DeviceConnection.FirmwareUpdateCallback() {
            @Override
            public void onSuccess() {
                if (!dropped) callback.onSuccess();
            }

            @Override
            public void onProgress(float progress, String message) {
                if (!dropped) callback.onProgress(progress, message);
            }

            @Override
            public void onFailure(DeviceConnectionException e) {
                if (!dropped) callback.onFailure(e);
            }
        };
    }

    public DeviceConnection.CheckFirmwareCallback wrap(final DeviceConnection.CheckFirmwareCallback callback) {
        return new DeviceConnection.CheckFirmwareCallback() {
            @Override
            public void onDeviceUpToDate(DeviceFirmware firmware) {
                if (!dropped) callback.onDeviceUpToDate(firmware);
            }

            @Override
            public void onDeviceNeedsUpdate(DeviceFirmware firmware) {
                if (!dropped) callback.onDeviceNeedsUpdate(firmware);
            }

            @Override
            public void onError(DeviceConnectionException exception) {
                if (!dropped) callback.onError(exception);
            }
        };
    }

    public DeviceSetting.ValidationCallback wrap(final DeviceSetting.ValidationCallback callback) {
        return new DeviceSetting.ValidationCallback() {
            @Override
            public void onSuccess(boolean isValid, ErrorCode resultInfo) {
                if (!dropped) callback.onSuccess(isValid, resultInfo);
            }

            @Override
            public void onError(DeviceConnectionException e) {
                if (!dropped) callback.onError(e);
            }
        };
    }
}
