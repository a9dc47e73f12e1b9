/*
 * Buffers setting values and hands them all at once to the connection's cloud sync engine.
 */
package com.estimote.mgmtsdk.feature.settings;

import com.estimote.mgmtsdk.connection.api.CallbackHandlerImpl;
import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternalLink;

import java.util.LinkedHashMap;
import java.util.Map;

class SettingsEditorImpl implements SettingsEditor {
  private final DeviceConnectionInternalLink connection;
  /**
   * LinkedHashMap keeps the order in which settings were first added. A repeated setting, compared
   * by its id, keeps its first position but takes the newer value.
   */
  private Map<DeviceSetting, Object> settingList = new LinkedHashMap<>();

  SettingsEditorImpl(DeviceConnectionInternalLink connection) {
    this.connection = connection;
  }

  @Override
  public <T> SettingsEditor set(DeviceSetting<T> setting, T value) {
    settingList.put(setting, value);
    return this;
  }

  @Override
  public CallbackHandler commit(SettingCallback callback) {
    CallbackHandlerImpl handler = new CallbackHandlerImpl();
    // The callback goes to writeSettings without being wrapped. The map is not cleared, so a
    // second commit sends the same entries again. When the connection is detached, nothing is
    // sent.
    if(connection.isAttached()) {
      connection.get().getCloudSyncEngine().writeSettings(connection.get(), settingList, callback);
    }
    return handler;
  }
}
