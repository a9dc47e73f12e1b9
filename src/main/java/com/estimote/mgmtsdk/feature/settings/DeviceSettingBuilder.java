/*
 * Creates setting objects that are all bound to one connection link. The device id is read from
 * the connection when the builder is created, so the connection must already return a device at
 * that point. newBuilder returns a fluent Builder for one setting id: it collects a read handler,
 * a write handler, a validator and an availability flag, and one of its build methods then turns
 * them into the matching setting type. The default read asks the device directly. The default
 * write goes through the cloud sync engine using the captured device id.
 */
package com.estimote.mgmtsdk.feature.settings;

import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.mgmtsdk.common.errors.ValidationError;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternal;
import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternalLink;
import com.estimote.mgmtsdk.connection.strategy.sync.CloudSyncEngine;
import com.estimote.mgmtsdk.feature.settings.mapping.PropertyDescriptor;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;

public class DeviceSettingBuilder {
  public DeviceConnectionInternalLink connection;
  /**
   * The inner handler classes are not static, so DefaultReadWriteHandler can reach this captured
   * id.
   */
  private DeviceId deviceId;

  public DeviceSettingBuilder(DeviceConnectionInternalLink connection) {
    this.deviceId = connection.get().getDevice().deviceId;
    this.connection = connection;
  }

  public SettingsEditor getEditor() {
    return new SettingsEditorImpl(connection);
  }

  public <T> Builder<T> newBuilder(SettingId<T> settingId) {
    return new Builder<>(settingId);
  }

  /**
   * read and write stay null unless set here. A setting built without one of them throws
   * UnsupportedOperationException on the matching get, set or reset call.
   */
  public class Builder<T> {

    private SettingId<T> settingId;
    private WriteHandler<T> write;
    private ReadHandler<T> read;
    private ValueValidator<T> valueValidator = new DefaultValueValidator<>();
    private boolean alwaysAvailable;
    Builder(SettingId<T> settingId) {
      this.settingId = settingId;
    }

    public Builder<T> read(ReadHandler<T> read) {
      this.read = read;
      return this;
    }

    public Builder<T> write(WriteHandler<T> write) {
      this.write = write;
      return this;
    }

    public Builder<T> defaultRead() {
      this.read = new DefaultReadWriteHandler<>();
      return this;
    }

    public Builder<T> defaultWrite() {
      this.write = new DefaultReadWriteHandler<>();
      return this;
    }

    /**
     * Makes isAvailable true whenever the connection is attached, even if the device does not list
     * the setting.
     */
    public Builder<T> alwaysAvailable() {
      this.alwaysAvailable = true;
      return this;
    }

    public Builder<T> customValueValidation(ValueValidator<T> valueValidator) {
      this.valueValidator = valueValidator;
      return this;
    }

    /**
     * Setting can be read only.
     */
    public ReadableDeviceSetting<T> buildReadOnly() {
      // The write handler and the validator set on this builder are not used here.
      return new ReadableDeviceSetting<>(connection, settingId, read, alwaysAvailable);
    }

    /**
     * Setting can be reset to default if available on a device.
     */
    public ResetOnlySetting<T> buildResetOnly(T resetDefaultValue) {
      // The validator is not used here. Reset writes resetDefaultValue through the write handler.
      return new ResetOnlySetting<>(connection, settingId, read, write, alwaysAvailable, resetDefaultValue);
    }

    /**
     * Setting notified by device on value change.
     */
    public NotifiableDeviceSetting<T> buildNotifiable() {
      return new NotifiableDeviceSetting<>(connection, settingId, read, alwaysAvailable);
    }

    /**
     * Setting stored on a device as a key value entry
     */
    public StorageManager buildStorage() {
      // Uses only the connection; the setting id and the handlers are not used.
      return new StorageManagerImpl(connection);
    }

    public DeviceSetting<T> build() {
      return new DeviceSetting<>(connection, settingId, read, write, valueValidator, alwaysAvailable);
    }
  }

  private class DefaultReadWriteHandler<T> implements ReadHandler<T>, WriteHandler<T> {

    @Override
    public void write(ReadableDeviceSetting<T> setting, DeviceConnectionInternal connection, CloudSyncEngine syncEngine, T value,
                      SettingCallback<T> callback) {
      syncEngine.writeSetting(deviceId, connection, setting.getId(), value, callback);
    }

    @Override
    public void read(ReadableDeviceSetting<T> setting, DeviceConnectionInternal connection, SettingCallback<T> callback) {
      connection.readSetting(setting.getId(), callback);
    }
  }

  private class DefaultValueValidator<T> implements ValueValidator<T> {

    @Override
    public void isValid(T value, PropertyDescriptor<T> propertyDescriptor,
                        DeviceSetting.ValidationCallback validationCallback) {
      // Three cases. If a converter exists, it decides, and its format message is sent only when
      // the value is invalid, otherwise the message is empty. If there is no converter but a
      // custom write handler exists, the value is accepted. Otherwise validation fails with
      // onError.
      if (propertyDescriptor != null && propertyDescriptor.converter != null) {
        boolean isValid = propertyDescriptor.converter.isValid(value);
        String message = !isValid ? propertyDescriptor.converter.expectFormatMessage() : "";
        validationCallback.onSuccess(isValid, new ValidationError(0, message));
      } else if (propertyDescriptor != null && propertyDescriptor.customWriteHandler != null) {
        validationCallback.onSuccess(true, new ValidationError(0, ""));
      } else{
        validationCallback.onError(new DeviceConnectionException("Setting is not available on a device, or it exists only in a cloud."));
      }
    }
  }
}
