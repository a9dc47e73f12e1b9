/*
 * Lets callers subscribe to value changes that the device pushes for one setting, in addition to
 * reading the value on demand.
 */
package com.estimote.mgmtsdk.feature.settings;

import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternalLink;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;

import java.util.HashMap;
import java.util.Map;

public class NotifiableDeviceSetting<T> extends ReadableDeviceSetting<T> {

  /**
   * Maps each callback the caller passed to the wrapped form that was sent to the connection.
   */
  private final Map<SettingCallback<T>, SettingCallback<T>> listeners = new HashMap<>();

  public NotifiableDeviceSetting(DeviceConnectionInternalLink connection,
                          SettingId settingId,
                          ReadHandler read,
                          boolean alwaysAvailable) {
    super(connection, settingId, read, alwaysAvailable);
  }

  public void registerStateChangeListener(SettingCallback<T> callback) {
    // When the connection is detached, registering is skipped silently and nothing is stored.
    if (connection.isAttached()) {
    // The wrapped form is kept, so unregistering removes the very callback that was registered.
    listeners.put(callback, connection.wrap(callback));
    connection.get().registerSettingNotification(settingId, listeners.get(callback));
    }
  }

  public void unregisterStateChangeListener(SettingCallback<T> callback) {
    if(connection.isAttached()) {
    SettingCallback<T> registered = listeners.remove(callback);
    // If the callback was never stored, a freshly wrapped form is sent instead.
    connection.get().unregisterSettingNotification(settingId, registered != null ? registered : connection.wrap(callback));
    }
  }

}
