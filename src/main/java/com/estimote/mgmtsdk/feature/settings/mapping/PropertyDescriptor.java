/*
 * Immutable record that maps one typed setting id onto a device property id. It also holds the
 * converter for its bytes, the version the property first appears in, whether the previous value
 * must be read before a write, and optional custom read and write handlers. Instances come only
 * from the nested Builder, usually started with builder(id). All fields are public and final, so a
 * descriptor is fixed once built.
 */
package com.estimote.mgmtsdk.feature.settings.mapping;

import com.estimote.mgmtsdk.connection.protocol.CustomReadHandler;
import com.estimote.mgmtsdk.connection.protocol.CustomWriteHandler;

/**
 * Used to wrap sdk-wise (human readable, type safe) settings into device-wise settings representation.
 *
 * In addition to that:
 * * property can be version-dependent, and can require its previous value
 * * property can require special read/write mechanisms
 */
public class PropertyDescriptor<T> {
  public final SettingId<T> id;
  public final PropertyId propertyId;
  public final DeviceProperty.Converter<T> converter;
  public final Version availableFrom;
  /**
   * Only stored here; the descriptor does not read the previous value itself.
   */
  public final boolean requiresPreviousValue;
  public final CustomReadHandler<T> customReadHandler;
  public final CustomWriteHandler<T> customWriteHandler;

  private PropertyDescriptor(
      DeviceProperty.Converter<T> converter,
      SettingId<T> id,
      PropertyId propertyId,
      Version availableFrom,
      boolean requiresPreviousValue,
      CustomReadHandler<T> customReadHandler,
      CustomWriteHandler<T> customWriteHandler
  ) {
    this.converter = converter;
    this.id = id;
    this.propertyId = propertyId;
    this.requiresPreviousValue = requiresPreviousValue;
    this.availableFrom = availableFrom;
    this.customReadHandler = customReadHandler;
    this.customWriteHandler = customWriteHandler;
  }

  public static class Builder<T> {
    private DeviceProperty.Converter<T> converter;
    private SettingId<T> id;
    private PropertyId propertyId;
    /**
     * Descriptors that never call availableFrom default to Version(0, 0).
     */
    private Version availableFrom = new Version(0, 0);
    private boolean requiresPreviousValue;
    private CustomReadHandler<T> customReadHandler;
    private CustomWriteHandler<T> customWriteHandler;

    public Builder<T> converter(DeviceProperty.Converter<T> converter) {
      this.converter = converter;
      return this;
    }

    public Builder<T> id(SettingId<T> id) {
      this.id = id;
      return this;
    }

    public Builder<T> propertyId(PropertyId propertyId) {
      this.propertyId = propertyId;
      return this;
    }

    public Builder<T> requiresPreviousValue(boolean requiresPreviousValue) {
      this.requiresPreviousValue = requiresPreviousValue;
      return this;
    }

    // marks the builder as property that needs to read previous value before writing the new one
    public Builder<T> requiresPreviousValue() {
      this.requiresPreviousValue = true;
      return this;
    }

    /**
     * No field is checked, so converter, propertyId and the handlers may be null in the result.
     */
    public PropertyDescriptor<T> build() {
      return new PropertyDescriptor<T>(converter, id, propertyId, availableFrom, requiresPreviousValue, customReadHandler, customWriteHandler);
    }

    public Builder<T> availableFrom(Version availableFrom) {
      this.availableFrom = availableFrom;
      return this;
    }

    public Builder<T> customReadHandler(CustomReadHandler<T> newCustomReadHandler) {
      this.customReadHandler = newCustomReadHandler;
      return this;
    }

    public Builder<T> customWriteHandler(CustomWriteHandler<T> customWriteHandler) {
      this.customWriteHandler = customWriteHandler;
      return this;
    }
  }

  /**
   * Convenience entry point that presets the setting id; the other fields still need their own
   * builder calls.
   */
  public static <T> Builder<T> builder(SettingId<T> settingDescriptor) {
    return new Builder<T>().id(settingDescriptor);
  }
}
