/*
 * Factory for the settings of one device connection. At construction it reads the device id,
 * property descriptors and sync engine from the link's internal connection. The inner Builder then
 * creates read-only, notifiable or read-write setting objects that share the link and sync engine.
 * The default handlers send reads straight to the internal connection and writes through the
 * CloudSyncEngine. The default validator judges values with the descriptor's converter.
 */
package com.estimote.sdk.connection.internal;

import com.estimote.sdk.DeviceId;
import com.estimote.sdk.connection.errors.ValidationError;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.internal.protocols.PropertyDescriptor;
import com.estimote.sdk.connection.settings.DeviceSetting;
import com.estimote.sdk.connection.settings.NotifiableDeviceSetting;
import com.estimote.sdk.connection.settings.ReadableDeviceSetting;
import com.estimote.sdk.connection.settings.SettingCallback;
import com.estimote.sdk.connection.settings.SettingsEditor;

import java.util.Map;

public class DeviceSettingBuilder {

  public DeviceConnectionInternalLink connection;
  private DeviceId deviceId;
  private Map<SettingId, PropertyDescriptor> descriptorsMap;
  private CloudSyncEngine syncEngine;
  private boolean alwaysAvailable;
  private boolean attached;

  /**
   * Calls connection.get() three times, so the link must still be attached when this runs; after
   * detach get() returns null.
   */
  public DeviceSettingBuilder(DeviceConnectionInternalLink connection) {
    this.deviceId = connection.get().getDevice().deviceId;
    this.connection = connection;
    this.descriptorsMap = connection.get().getPropertyDescriptors();
    this.syncEngine = connection.get().getCloudSynchEngine();
    this.attached = true;
  }

  public class Builder<T> {
    private SettingId<T> settingId;
    private ReadHandler<T> read;
    private WriteHandler<T> write;
    private boolean alwaysAvailable;
    private ValueValidator<T> valueValidator;

    /**
     * A default validator is set up front, so build() always has one. The read and write handlers
     * stay null unless set.
     */
    Builder(SettingId<T> settingId) {
      valueValidator = new DefaultValueValidator<>();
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

    /**
     * The same default class serves as both read and write handler.
     */
    public Builder<T> defaultRead() {
      read = new DefaultReadWriteHandler<>();
      return this;
    }

    public Builder<T> defaultWrite() {
      write = new DefaultReadWriteHandler<>();
      return this;
    }

    public Builder<T> alwaysAvailable() {
      this.alwaysAvailable = true;
      return this;
    }

    public Builder<T> customValueValidation(ValueValidator<T> valueValidator) {
      this.valueValidator = valueValidator;
      return this;
    }

    /**
     * The write handler and validator are not passed on for read-only and notifiable settings.
     */
    public ReadableDeviceSetting<T> buildReadOnly() {
      ReadableDeviceSetting<T> setting = new ReadableDeviceSetting<>(connection, settingId, read,
          syncEngine, alwaysAvailable);
      return setting;
    }

    public NotifiableDeviceSetting<T> buildNotifiable() {
      NotifiableDeviceSetting<T> setting = new NotifiableDeviceSetting<>(connection, settingId, read,
          syncEngine, alwaysAvailable);
      return setting;
    }

    public DeviceSetting<T> build() {
      DeviceSetting<T> setting =
          new DeviceSetting<>(connection, settingId, read, write, syncEngine, valueValidator,
              alwaysAvailable);
      return setting;
    }
  }

  public <T> Builder<T> newBuilder(SettingId settingId) {
    return new Builder<T>(settingId);
  }

  /**
   * Returns a new editor on each call, sharing the link and sync engine.
   */
  public SettingsEditor getEditor() {
    return new SettingsEditorImpl(deviceId, connection, syncEngine);
  }

  private class DefaultReadWriteHandler<T>
      implements ReadHandler<T>, WriteHandler<T> {

    @Override public void write(ReadableDeviceSetting<T> setting, DeviceConnectionInternal connection,
        CloudSyncEngine syncEngine, T value, SettingCallback<T> callback) {
      // Writes go through the sync engine with the deviceId captured at construction.
      syncEngine.writeSetting(deviceId, connection, setting.getId(), value, callback);
    }

    @Override public void read(ReadableDeviceSetting<T> setting, DeviceConnectionInternal connection,
        SettingCallback<T> callback) {
      // Reads go straight to the internal connection and skip the sync engine.
      connection.readSetting(setting.getId(), callback);
    }
  }

  private class DefaultValueValidator<T> implements ValueValidator<T> {
    @Override
    public void isValid(T value, PropertyDescriptor<T> propertyDescriptor,
        DeviceSetting.ValidationCallback validationCallback) {

      // The converter takes precedence over a custom write handler. Example: with a converter, an
      // invalid value gives onSuccess(false) with the converter's format message. With only a
      // custom write handler, any value passes. With a null descriptor or neither field set,
      // onError is called.
      if (propertyDescriptor != null && propertyDescriptor.converter != null) {
        boolean isValid = propertyDescriptor.converter.isValid(value);
        String message = "";
        if (!isValid) {
          message = propertyDescriptor.converter.expectFormatMessage();
        }
        // An invalid value is still reported through onSuccess, with isValid false and code 0;
        // onError is used only when the setting cannot be validated at all.
        validationCallback.onSuccess(isValid, new ValidationError(0, message));
      } else if (propertyDescriptor != null && propertyDescriptor.customWriteHandler != null) {
        validationCallback.onSuccess(true, new ValidationError(0, ""));
      } else {
        validationCallback.onError(new DeviceConnectionException(
            "Setting is not available on a device, or it exists only in a cloud."));
      }
    }
  }
}
