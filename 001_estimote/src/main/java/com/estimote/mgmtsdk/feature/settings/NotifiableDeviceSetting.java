package com.estimote.mgmtsdk.feature.settings;

import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternalLink;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;

/**
 * A readable setting whose changes the device can push to registered listeners.
 */
public class NotifiableDeviceSetting<T> extends ReadableDeviceSetting<T> {

  public NotifiableDeviceSetting(DeviceConnectionInternalLink connection,
                          SettingId settingId,
                          ReadHandler read,
                          boolean alwaysAvailable) {
    super(connection, settingId, read, alwaysAvailable);
  }

  public void registerStateChangeListener(SettingCallback<T> callback) {
    if (connection.isAttached()) {
    // The callback is wrapped before registering, so unregistering relies on the wrapped form of
    // the same callback matching the registered one.
    connection.get().registerSettingNotification(settingId, connection.wrap(callback));
    }
  }

  public void unregisterStateChangeListener(SettingCallback<T> callback) {
    if(connection.isAttached()) {
    connection.get().unregisterSettingNotification(settingId, connection.wrap(callback));
    }
  }

}
