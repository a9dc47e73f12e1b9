/*
 * Declares the operations a connection strategy uses to keep device settings in step with the
 * cloud: saving a fetched cloud record's settings to a connected device, writing one or many
 * settings, fetching a device's cloud record and updating its status, with results delivered
 * through SettingCallback.
 */
package com.estimote.mgmtsdk.connection.strategy.sync;

import com.estimote.coresdk.cloud.model.Device;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternal;
import com.estimote.mgmtsdk.feature.settings.DeviceSetting;
import com.estimote.mgmtsdk.feature.settings.SettingCallback;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;

import java.util.Map;

public interface CloudSyncEngine {

  void saveSettingsToDevice(DeviceConnectionInternal connection,
                            Device getSettingsResult,
                            SettingCallback saveCallback);

  <T> void writeSetting(DeviceId deviceId,
                        DeviceConnectionInternal connection,
                        SettingId<T> setting,
                        T settingValue,
                        SettingCallback<T> writeCallback);

  /**
   * Values come in keyed by DeviceSetting, but the result is reported keyed by SettingId.
   */
  void writeSettings(DeviceConnectionInternal connection, Map<DeviceSetting, Object> settingValuesMap,
                     SettingCallback<Map<SettingId, Object>> writeCallback);

  void getDeviceSettings(DeviceId deviceId,
                         SettingCallback<Device> getSetCallback);

  void updateStatus(DeviceConnectionInternal connection);

}
