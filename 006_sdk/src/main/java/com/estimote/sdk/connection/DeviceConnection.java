/*
 * Thin wrapper over the connection held by a DeviceSettingBuilder. Every connection method first
 * checks builder.connection.isAttached() and otherwise does nothing, returns false, or returns a
 * handler without starting work. The settings and the editor both come from the same builder.
 */
package com.estimote.sdk.connection;

import com.estimote.sdk.cloud.model.DeviceFirmware;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.internal.CallbackHandlerImpl;
import com.estimote.sdk.connection.internal.DeviceSettingBuilder;
import com.estimote.sdk.connection.settings.CallbackHandler;
import com.estimote.sdk.connection.settings.Settings;
import com.estimote.sdk.connection.settings.SettingsEditor;

public class DeviceConnection {

    /**
     * Holds the connection that every method here reaches through builder.connection.
     */
    private DeviceSettingBuilder builder;
    /**
     * Built once in the constructor from the same builder the connection methods use.
     */
    public final Settings settings;

    public interface CheckFirmwareCallback {
        void onDeviceUpToDate(DeviceFirmware latestFirmware);
        void onDeviceNeedsUpdate(DeviceFirmware latestFirmware);
        void onError(DeviceConnectionException exception);
    }

    public interface FirmwareUpdateCallback {
        void onSuccess();
        void onProgress(float progress, String message);
        void onFailure(DeviceConnectionException exception);
    }

    public DeviceConnection(final DeviceSettingBuilder builder) {
        this.builder = builder;
        this.settings = new Settings(builder);
    }

    /**
     * If the connection is already up, the callback is stored and onConnected is called at once on
     * the object the setter returns. Otherwise the callback is stored before connect() so that it
     * is in place when the result arrives.
     */
    public void connect(DeviceConnectionCallback deviceConnectionCallback) {
        if (builder.connection.isAttached()) {
            if (builder.connection.get().isConnected()) {
                builder.connection.setDeviceConnectionCallback(deviceConnectionCallback).onConnected();
            } else {
                builder.connection.setDeviceConnectionCallback(deviceConnectionCallback);
                builder.connection.get().connect();
            }
        }
    }

    /**
     * Reports false when no connection is attached, without touching the device.
     */
    public boolean isConnected() {
        if (builder.connection.isAttached()) {
            return builder.connection.get().isConnected();
        }
        return false;
    }

    /**
     * Calls connect() without setting a new callback, so the callback last given to connect
     * receives the result.
     */
    public void reconnect() {
        if (builder.connection.isAttached()) {
            builder.connection.get().connect();
        }
    }

    /**
     * Detaches the connection from the builder, after which every method here is a no-op; close()
     * instead closes the device connection but leaves it attached.
     */
    public void destroy() {
        if (builder.connection.isAttached()) {
            builder.connection.detach();
        }
    }

    public void close() {
        if (builder.connection.isAttached()) {
            builder.connection.get().close();
        }
    }

    /**
     * A handler is returned even when nothing is attached; in that case the callback is never
     * wrapped or called.
     */
    public CallbackHandler updateDevice(final FirmwareUpdateCallback callback) {
        final CallbackHandlerImpl handler = new CallbackHandlerImpl();
        if (builder.connection.isAttached()) {
            builder.connection.get().updateDevice(handler.wrap(callback));
        }
        return handler;
    }

    public CallbackHandler checkForFirmwareUpdate(final CheckFirmwareCallback callback) {
        final CallbackHandlerImpl handler = new CallbackHandlerImpl();
        if (builder.connection.isAttached()) {
            builder.connection.get().checkForFirmwareUpdate(handler.wrap(callback));
        }
        return handler;
    }

    public SettingsEditor edit() {
        return builder.getEditor();
    }

}
