/*
 * Extends a readable setting with listener registration for value-change notifications from the
 * device. Both methods pass the callback through connection.wrap and forward it with this
 * setting's id; when the connection is not attached they do nothing and report nothing.
 */
package com.estimote.sdk.connection.settings;

import com.estimote.sdk.connection.internal.CloudSyncEngine;
import com.estimote.sdk.connection.internal.DeviceConnectionInternalLink;
import com.estimote.sdk.connection.internal.ReadHandler;
import com.estimote.sdk.connection.internal.SettingId;

/**
 * @param <T> type of settings value
 */
public class NotifiableDeviceSetting<T> extends ReadableDeviceSetting<T> {

    /**
     * Raw SettingId and ReadHandler types are passed through unchanged to the readable base.
     */
    public NotifiableDeviceSetting(DeviceConnectionInternalLink connection, SettingId settingId, ReadHandler read, CloudSyncEngine syncEngine, boolean alwaysAvailable) {
        super(connection, settingId, read, syncEngine, alwaysAvailable);
    }

    public void registerStateChangeListener(SettingCallback<T> callback) {
        if (connection.isAttached()) {
            connection.get().registerSettingNotification(settingId, (SettingCallback<Object>) connection.wrap(callback));
        }
    }

    public void unregisterStateChangeListener(SettingCallback<T> callback) {
        if (connection.isAttached()) {
            connection.get().unregisterSettingNotification(settingId, (SettingCallback<Object>) connection.wrap(callback));
        }
    }
}
