package com.estimote.sdk.connection.internal;

import com.estimote.sdk.cloud.model.BeaconInfo;
import com.estimote.sdk.cloud.model.BeaconInfoSettings;
import com.estimote.sdk.connection.BeaconConnection;
import com.estimote.sdk.connection.Property;

/**
 * Wraps a DeviceProperty and forwards every read, write and validation to it; subclasses only add
 * how a value is written into the cloud BeaconInfo builders.
 */
public abstract class CloudBeaconProperty<T> implements Property<T> {

  protected final DeviceProperty<T> deviceProperty;

  public CloudBeaconProperty(
      DeviceProperty<T> deviceProperty) {
    this.deviceProperty = deviceProperty;
  }

  @Override public String getMinimumSupportedAppVersion() {
    return deviceProperty.getMinimumSupportedAppVersion();
  }

  @Override public boolean isAvailable() {
    return deviceProperty.isAvailable();
  }

  @Override public T get() {
    return deviceProperty.get();
  }

  @Override public void getAsync(Property.Callback<T> callback) {
    deviceProperty.getAsync(callback);
  }

  /**
   * Copies value into the info or settings builder; the only behaviour not delegated to
   * deviceProperty.
   */
  public abstract void decorate(
      BeaconInfo.Builder infoBuilder,
      BeaconInfoSettings.Builder infoSettingsBuilder,
      T value);

  /**
   * Writes go straight to the device; the cloud builders are not touched here.
   */
  public void set(
      T value,
      BeaconConnection.WriteCallback callback) {
    deviceProperty.set(value, callback);
  }

  public boolean isValid(T value) {
    return deviceProperty.isValid(value);
  }

  public String getExpectedFormat() {
    return deviceProperty.expectFormatMessage();
  }

}
