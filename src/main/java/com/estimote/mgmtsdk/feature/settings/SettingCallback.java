/*
 * Receives the result of an asynchronous setting operation: either a value or a connection
 * failure.
 */
package com.estimote.mgmtsdk.feature.settings;

import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;

public interface SettingCallback<T> {

  void onSuccess(T value);

  void onFailure(DeviceConnectionException exception);

}
