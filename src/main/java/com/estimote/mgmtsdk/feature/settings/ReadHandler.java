package com.estimote.mgmtsdk.feature.settings;

import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternal;

/**
 * Callback interface for reading setting value. Default implementation asks the device.
 */
public interface ReadHandler<T> {

  /**
   * Called to get setting state.
   */
  void read(ReadableDeviceSetting<T> setting, DeviceConnectionInternal connection, SettingCallback<T> callback);

}
