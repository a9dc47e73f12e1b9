/*
 * Batches setting changes and writes them to a device through a cloud sync engine. set stores each
 * value under its setting id and returns the editor for chaining. commit sends the whole batch
 * with the caller's callback wrapped first by the connection and then by the returned handler, so
 * the handler's wrapper is the layer the engine calls.
 */
package com.estimote.sdk.connection.internal;

import com.estimote.sdk.DeviceId;
import com.estimote.sdk.connection.settings.CallbackHandler;
import com.estimote.sdk.connection.settings.DeviceSetting;
import com.estimote.sdk.connection.settings.SettingCallback;
import com.estimote.sdk.connection.settings.SettingsEditor;

import java.util.LinkedHashMap;
import java.util.Map;

public class SettingsEditorImpl implements SettingsEditor {

  private final DeviceId deviceId; //the device to whom the settings are written
  private final DeviceConnectionInternalLink connection;
  private final CloudSyncEngine syncEngine;

  private Map<SettingId, Object> settingList = new LinkedHashMap<>();

  SettingsEditorImpl(DeviceId deviceId, DeviceConnectionInternalLink connection, CloudSyncEngine syncEngine) {
    this.deviceId = deviceId;
    this.connection = connection;
    this.syncEngine = syncEngine;
  }

  @Override
  public <T> SettingsEditor set(DeviceSetting<T> deviceSetting, T value) {
    // Setting the same id twice replaces the value but keeps its first position in the
    // LinkedHashMap.
    settingList.put(deviceSetting.getId(), value);
    return this;
  }

  @Override
  public CallbackHandler commit(SettingCallback callback) {
    CallbackHandlerImpl callbackHandler = new CallbackHandlerImpl();
    // When the connection is not attached, nothing is written and the callback is never handed on,
    // but the caller still gets a handler.
    if (connection.isAttached()) {
      SettingCallback callbackForSync = connection.wrap(callback);
      callbackForSync = callbackHandler.wrap(callbackForSync);
      syncEngine.writeSettings(connection.get(), settingList, callbackForSync);
    }
    return callbackHandler;
  }
}
