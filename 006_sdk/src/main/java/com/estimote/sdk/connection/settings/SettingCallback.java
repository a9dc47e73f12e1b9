package com.estimote.sdk.connection.settings;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;

/**
 * Callback used by settings API to inform about result of completed operation. At the time
 * this callback is called the operation is already finished, whether it was successful or not;
 * see {@link SettingCallback#onSuccess(Object)} and
 * {@link SettingCallback#onFailure(DeviceConnectionException)}.
 */
public interface SettingCallback<T> {

    /**
     * Will be called after setting value was successfully read or written.
     *
     * @param value setting value
     */
    void onSuccess(T value);

    /**
     * Will be called when reading/writing operation fails.
     *
     * @param exception error which occurs
     */
    void onFailure(DeviceConnectionException exception);
}
