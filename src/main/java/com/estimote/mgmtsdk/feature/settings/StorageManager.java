/*
 * Reads and writes a map of string keys to string values stored on the device. Each call returns a
 * CallbackHandler that can drop the pending result.
 */
package com.estimote.mgmtsdk.feature.settings;

import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;

import java.util.Map;

/**
 * This Settings is not editable via SettingsEditor. Use it directly.
 */
public interface StorageManager {

  CallbackHandler readStorage(ReadCallback callback);

  CallbackHandler writeStorage(Map<String, String> values, WriteCallback callback);

  interface WriteCallback {

    void onSuccess();

    void onFailure(DeviceConnectionException exception);
  }

  interface ReadCallback {

    void onSuccess(Map<String, String> values);

    void onFailure(DeviceConnectionException exception);
  }

}
