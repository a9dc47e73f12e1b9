/*
 * Adds writing and value checking to a readable setting. Writes go through the supplied
 * WriteHandler, which receives the live connection and its cloud sync engine. Checks go through a
 * ValueValidator, which receives the property descriptor that the connection holds for this
 * setting id.
 */
package com.estimote.mgmtsdk.feature.settings;

import com.estimote.mgmtsdk.common.errors.ErrorCode;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.api.CallbackHandlerImpl;
import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternalLink;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;

public class DeviceSetting<T> extends ReadableDeviceSetting<T> {

  private final WriteHandler<T> write;
  private final ValueValidator<T> valueValidator;

  public DeviceSetting(DeviceConnectionInternalLink connection,
                SettingId<T> settingId,
                ReadHandler read,
                WriteHandler write,
                ValueValidator<T> valueValidator, boolean alwaysAvailable) {
    super(connection, settingId, read, alwaysAvailable);
    this.write = write;
    this.valueValidator = valueValidator;
  }

  /**
   * The callback is first wrapped by the connection and then by the returned handler, so calling
   * drop on the handler can stop the result from reaching the caller. If the connection is not
   * attached, nothing is written and the callback is not called, but a handler is still returned.
   * A setting built without a write handler throws UnsupportedOperationException here and not when
   * it is built.
   */
  public CallbackHandler set(T value, SettingCallback<T> callback) {
    CallbackHandlerImpl handler = new CallbackHandlerImpl();
    if (write != null) {
      if(connection.isAttached()) {
      write.write(this, connection.get(), connection.get().getCloudSyncEngine(), value,
                  handler.wrap(connection.wrap(callback)));
    }
      return handler;
    } else {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * @param value to check
   * @param validationCallback
   */
  public void checkValue(T value, ValidationCallback validationCallback) {
    // The check runs only when isAvailable is true and a validator exists. In every other case the
    // caller gets onError instead of a verdict.
    if(isAvailable() && valueValidator != null) {
     valueValidator.isValid(value, connection.get().getPropertyDescriptors().get(settingId),
                            validationCallback);
    } else {
      validationCallback.onError(new DeviceConnectionException("Setting is not available on a device, or it exists only in a cloud."));
    }
  }

  /**
   * onSuccess carries the verdict with an error code, even when the value is valid. onError means
   * the check could not run at all.
   */
  public interface ValidationCallback {

    void onSuccess(boolean isValid, ErrorCode errorCode);

    void onError(DeviceConnectionException exception);
  }

}
