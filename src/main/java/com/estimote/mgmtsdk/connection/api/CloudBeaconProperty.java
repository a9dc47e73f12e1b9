/*
 * Wraps a DeviceProperty and forwards availability, version checks, reads, writes and validation
 * to it unchanged. The only addition is the abstract decorate step, through which a subclass
 * copies a value into the cloud beacon info and settings builders. Reads can be synchronous or
 * callback-based, and writes report through the connection's write callback.
 */
package com.estimote.mgmtsdk.connection.api;

import com.estimote.coresdk.cloud.model.BeaconInfo;
import com.estimote.coresdk.cloud.model.BeaconInfoSettings;
import com.estimote.mgmtsdk.feature.settings.mapping.DeviceProperty;
import com.estimote.mgmtsdk.feature.settings.mapping.Property;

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
   * Each subclass chooses which builder receives the value; nothing in this class calls it.
   */
  public abstract void decorate(
      BeaconInfo.Builder infoBuilder,
      BeaconInfoSettings.Builder infoSettingsBuilder,
      T value);

  public void set(
      T value,
      BeaconConnection.WriteCallback callback) {
    deviceProperty.set(value, callback);
  }

  public boolean isValid(T value) {
    return deviceProperty.isValid(value);
  }

  /**
   * Returns the wrapped property's format message under a getter-style name.
   */
  public String getExpectedFormat() {
    return deviceProperty.expectFormatMessage();
  }

}
