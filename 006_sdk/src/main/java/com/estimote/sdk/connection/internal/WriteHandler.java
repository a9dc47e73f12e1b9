/*
 * Writes one setting's value to a connected device, given the cloud sync engine, and reports the
 * outcome through a callback typed to that value.
 */
package com.estimote.sdk.connection.internal;

import com.estimote.sdk.connection.settings.ReadableDeviceSetting;
import com.estimote.sdk.connection.settings.SettingCallback;

public interface WriteHandler<T> {

  void write(ReadableDeviceSetting<T> readableValueChange, DeviceConnectionInternal deviceConnection,
             CloudSyncEngine syncEngine, T value, SettingCallback<T> callback);
}
