/*
 * Models a setting that callers cannot set to an arbitrary value. They can only restore the fixed
 * default given at construction, which is written through the same write path as ordinary
 * settings.
 */
package com.estimote.mgmtsdk.feature.settings;

import com.estimote.mgmtsdk.connection.api.CallbackHandlerImpl;
import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternalLink;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;

public class ResetOnlySetting<T> extends ReadableDeviceSetting<T> {

  private final WriteHandler<T> write;
  private final T resetDefaultValue;

  public ResetOnlySetting(DeviceConnectionInternalLink connection,
                             SettingId<T> settingId,
                             ReadHandler read,
                             WriteHandler write,
                             boolean alwaysAvailable,
                             T resetDefaultValue) {
    super(connection, settingId, read, alwaysAvailable);
    this.write = write;
    this.resetDefaultValue = resetDefaultValue;
  }

  /**
   * No validation is done before the write. The handler-wrapping rules and the detached and
   * no-write cases are the same as in DeviceSetting.set.
   */
  public CallbackHandler reset(final SettingCallback<T> callback) {
    CallbackHandlerImpl handler = new CallbackHandlerImpl();
    if (write != null) {
      if(connection.isAttached()) {
      write.write(this, connection.get(), connection.get().getCloudSyncEngine(),resetDefaultValue,
                  handler.wrap(connection.wrap(callback)));
    }
      return handler;
    } else {
      throw new UnsupportedOperationException();
    }
  }

}
