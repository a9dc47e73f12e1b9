/*
 * Write strategy for one setting: given the setting, the device connection, the cloud sync engine
 * and a value, it reports the result to the callback.
 */
package com.estimote.mgmtsdk.feature.settings;

import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternal;
import com.estimote.mgmtsdk.connection.strategy.sync.CloudSyncEngine;

public interface WriteHandler<T> {

  void write(final ReadableDeviceSetting<T> setting, DeviceConnectionInternal connection,
             CloudSyncEngine syncEngine, T value, final SettingCallback<T> externalCallback);
}
