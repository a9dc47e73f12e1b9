/*
 * Fans one setting result out to several listeners. It is itself a SettingCallback and forwards
 * onSuccess or onFailure to every registered callback in registration order. A callback registered
 * twice is called twice, and each unregisterCallback call removes only one occurrence.
 */
package com.estimote.sdk.connection.internal;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.settings.SettingCallback;
import com.estimote.sdk.internal.utils.L;

import java.util.ArrayList;
import java.util.List;

class AggregatedSettingCallback<T> implements SettingCallback<T> {

    private List<SettingCallback<T>> callbacks = new ArrayList<>();

    public void registerCallback(SettingCallback<T> callback) {
        callbacks.add(callback);
    }

    public void unregisterCallback(SettingCallback<T> callback) {
        callbacks.remove(callback);
    }

    public boolean isEmpty() {
        return callbacks.isEmpty();
    }

    @Override
    public void onSuccess(T value) {
        // Each call is wrapped so that an exception from one listener is logged and the remaining
        // listeners still run.
        for (SettingCallback<T> callback : callbacks) {
            try {
                callback.onSuccess(value);
            } catch (Exception e) {
                L.e("Callback exception: ", e);
            }
        }
    }

    @Override
    public void onFailure(DeviceConnectionException e) {
        for (SettingCallback<T> callback : callbacks) {
            try {
                callback.onFailure(e);
            } catch (Exception e2) {
                L.e("Callback exception: ", e2);
            }
        }
    }
}
