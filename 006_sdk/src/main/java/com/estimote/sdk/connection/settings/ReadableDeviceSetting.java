/*
 * Holds one setting id with its read handler and reads the value through the connection link. get
 * wraps the caller's callback first with the connection link and then with a new
 * CallbackHandlerImpl, runs the read handler, and returns that handler.
 */
package com.estimote.sdk.connection.settings;

import com.estimote.sdk.connection.internal.CallbackHandlerImpl;
import com.estimote.sdk.connection.internal.CloudSyncEngine;
import com.estimote.sdk.connection.internal.DeviceConnectionInternalLink;
import com.estimote.sdk.connection.internal.ReadHandler;
import com.estimote.sdk.connection.internal.SettingId;

/**
 * @param <T> type of settings value
 */
public class ReadableDeviceSetting<T> {

    protected final CloudSyncEngine syncEngine;
    protected final DeviceConnectionInternalLink connection;
    protected final SettingId<T> settingId;
    private final ReadHandler<T> read;
    /**
     * When true, isAvailable skips the device's own check for this setting but still requires an
     * attached connection.
     */
    private boolean alwaysAvailable;

    public ReadableDeviceSetting(final DeviceConnectionInternalLink connection, final SettingId<T> settingId, final ReadHandler read, final CloudSyncEngine syncEngine, final boolean alwaysAvailable) {
        this.connection = connection;
        this.settingId = settingId;
        this.read = read;
        this.syncEngine = syncEngine;
        this.alwaysAvailable = alwaysAvailable;
    }

    /**
     * Throws UnsupportedOperationException when built without a read handler; with a detached
     * connection it returns the handler without starting a read, so this method never calls the
     * callback.
     */
    public CallbackHandler get(final SettingCallback<T> callback) {
        CallbackHandlerImpl handler = new CallbackHandlerImpl();
        if (read != null) {
            if (connection.isAttached()) {
                read.read(this,
                        connection.get(),
                        handler.wrap(connection.wrap(callback)));
            }
            return handler;
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public SettingId getId() {
        return settingId;
    }

    public boolean isAvailable() {
        if (connection.isAttached() && (connection.get().isSettingAvailable(settingId) || alwaysAvailable)) {
            return true;
        }
        return false;
    }
}
