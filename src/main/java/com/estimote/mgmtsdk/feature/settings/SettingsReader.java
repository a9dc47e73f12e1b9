/*
 * Reads several settings at once and gives the caller one map of their values, keyed by the keys
 * the caller chose.
 */
package com.estimote.mgmtsdk.feature.settings;

import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.api.DeviceConnection;

import java.util.LinkedHashMap;
import java.util.Map;

public class SettingsReader {
  private Map<Object, ReadableDeviceSetting> settings = new LinkedHashMap<>();
  private DeviceConnection connection;

  public SettingsReader(DeviceConnection connection) {
      this.connection = connection;
  }

  public SettingsReader get(Object key, ReadableDeviceSetting setting) {
    settings.put(key, setting);
    return this;
  }

  public void read(final SettingCallback<Map<Object, Object>> callback) {
    // Each per-setting callback fills this map before SharedCallback decrements its counter. Every
    // value is therefore present when the final onSuccess hands over the map.
    final Map<Object, Object> values = new LinkedHashMap<>();
    SharedCallback sharedCallback = new SharedCallback(new SettingCallback() {
      @Override
      public void onSuccess(Object value) {
        callback.onSuccess(values);
      }

      @Override
      public void onFailure(DeviceConnectionException exception) {
        callback.onFailure(exception);
      }
    });

    // Reads are started in insertion order. A failed read stores its exception under its key. The
    // first failure calls the caller's onFailure, and after that SharedCallback never calls
    // onSuccess.
    for (final Map.Entry<Object, ReadableDeviceSetting> entry : settings.entrySet()) {
      entry.getValue().get(sharedCallback.createCallback(new SettingCallback() {
        @Override
        public void onSuccess(Object value) {
          values.put(entry.getKey(), value);
        }

        @Override
        public void onFailure(DeviceConnectionException exception) {
          values.put(entry.getKey(), exception);
        }
      }));
    }
  }
}
