/*
 * Holds one setting id together with the read handler that fetches its value over a connection
 * link. It can report whether the setting can be used on the current connection.
 */
package com.estimote.mgmtsdk.feature.settings;

import com.estimote.mgmtsdk.connection.api.CallbackHandlerImpl;
import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternalLink;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;

public class ReadableDeviceSetting<T> {
  protected final DeviceConnectionInternalLink connection;
  public final SettingId<T> settingId;
  private final ReadHandler<T> read;
  private boolean alwaysAvailable;

  public ReadableDeviceSetting(DeviceConnectionInternalLink connection, SettingId<T> settingId, ReadHandler read,
                                  boolean alwaysAvailable) {
    this.connection = connection;
    this.settingId = settingId;
    this.read = read;
    this.alwaysAvailable = alwaysAvailable;
  }

  /**
   * The callback is wrapped by the connection and then by the returned handler. If the connection
   * is not attached, no read happens and the callback is never called.
   */
  public CallbackHandler get(SettingCallback<T> callback) {
    CallbackHandlerImpl handler = new CallbackHandlerImpl();
    if (read != null) {
      if(connection.isAttached()) {
        read.read(this, connection.get(), handler.wrap(connection.wrap(callback)));
      }
      return handler;
    } else {
      throw new UnsupportedOperationException();
    }
  }

  public SettingId getId() {
    return settingId;
  }

  public boolean isAvailable() {
    // The attachment check comes first, so connection.get() is not called while the link is
    // detached.
    return connection.isAttached() && (connection.get().isSettingAvailable(settingId) || alwaysAvailable);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    ReadableDeviceSetting<?> that = (ReadableDeviceSetting<?>) o;

    return settingId.equals(that.settingId);

  }

  @Override
  public int hashCode() {
    return settingId.hashCode();
  }
}
