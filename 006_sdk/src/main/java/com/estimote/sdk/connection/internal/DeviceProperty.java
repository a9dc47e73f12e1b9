/*
 * A typed view of one GATT characteristic whose availability depends on the firmware version. A
 * Converter turns the raw bytes into T and back, and BlueRock performs reads, writes,
 * notifications and indications. The read and write checks compare the device's current version
 * string, after its first character is dropped, with a minimum version that must start with "A". A
 * version starting with "B" blocks the property unless it is marked available in the bootloader.
 * Builder gathers the fields, and the constructor validates them; builder() copies an existing
 * property so one field can be changed.
 */
package com.estimote.sdk.connection.internal;

import static com.estimote.sdk.internal.Preconditions.checkArgument;
import static com.estimote.sdk.internal.Preconditions.checkNotNull;

import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.estimote.sdk.connection.BeaconConnection;
import com.estimote.sdk.connection.Property;
import com.estimote.sdk.connection.internal.bluerock.BlueRock;
import com.estimote.sdk.exception.EstimoteDeviceException;
import com.estimote.sdk.repackaged.maven_v3_3_3.ComparableVersion;

public class DeviceProperty<T> implements Property<T> {
  final BlueRock blueRock;
  /**
   * Keeps the "A" prefix for getMinimumSupportedAppVersion, while the parsed field below drops it.
   */
  final String minSupportedAppVersionString;
  final ComparableVersion minSupportedAppVersion;
  final boolean isAvailableInBootloader;
  /**
   * May be null, in which case no read or write is allowed.
   */
  final String currentVersion;
  /**
   * May be null, which makes both availability checks false. Its locally cached value serves get()
   * and supplies the previous bytes for doSet.
   */
  final BluetoothGattCharacteristic characteristic;
  final Converter<T> converter;

  DeviceProperty(BlueRock blueRock, String minSupportedAppVersion, boolean isAvailableInBootloader,
      String currentVersion, BluetoothGattCharacteristic characteristic, Converter<T> converter) {

    this.blueRock = checkNotNull(blueRock, "blueRock == null");
    checkNotNull(minSupportedAppVersion, "minSupportedAppVersion == null");
    // For example, "A2.1" passes and is parsed as "2.1", while "2.1" is rejected by checkArgument.
    checkArgument(minSupportedAppVersion.startsWith("A"),
        "minSupportedAppVersion should start with A character");

    minSupportedAppVersionString = minSupportedAppVersion;
    this.minSupportedAppVersion = new ComparableVersion(minSupportedAppVersion.substring(1));

    this.isAvailableInBootloader = isAvailableInBootloader;
    this.currentVersion = currentVersion;
    this.characteristic = characteristic;
    this.converter = checkNotNull(converter, "converter == null");
  }

  /**
   * <p>A string with the minimum supported firmware version of this property.</p>
   */
  @NonNull @Override public final String getMinimumSupportedAppVersion() {
    return minSupportedAppVersionString;
  }

  /**
   * <p>Returns whether this property can be read with the current firmware version.</p>
   *
   * @return Whether this property is available.
   */
  @Override public final boolean isAvailable() {
    // Reports read availability, which also requires a cached characteristic value, so it can be
    // false while writes are allowed.
    return isAvailableForRead();
  }

  /**
   * Returns whether the given value passes the converter's validation.
   */
  public final boolean isValid(T value) {
    return converter.isValid(value);
  }

  public final String expectFormatMessage() {
    return converter.expectFormatMessage();
  }

  /**
   * Returns the cached value of the characteristic, or null if it is not readable.
   */
  @Nullable @Override public final T get() {
    if (!isAvailableForRead()) {
      return null;
    }

    // Decodes the value already cached on the characteristic object, with no request to the
    // device.
    return converter.fromBytes(characteristic.getValue());
  }

  @Override public void getAsync(@NonNull final Callback<T> callback) {
    checkArgument(callback != null, "Callback cannot be null");

    // When disconnected, fails at once without attempting a read.
    if (!blueRock.isConnected()) {
      callback.onFailure();
      return;
    }
    blueRock.readCharacteristic(characteristic, new BlueRock.OperationCallback() {
      @Override public void onSuccess(BluetoothGattCharacteristic characteristic) {
        // Decodes the bytes delivered by the completed read, not the earlier cached value.
        callback.onValueReceived(converter.fromBytes(characteristic.getValue()));
      }

      @Override public void onFailure() {
        callback.onFailure();
      }
    });
  }

  /**
   * Write a value to a device.
   *
   * @param newValue The new, valid value.
   */
  public final void set(@NonNull T newValue, @NonNull final BeaconConnection.WriteCallback writeCallback) {
    // Availability is checked before the value. Both failures report code -3 through the callback
    // instead of throwing, so the caller learns the outcome only through writeCallback.
    if (!isAvailableForWrite()) {
      writeCallback.onError(
          new EstimoteDeviceException(-3,
              "Property is not available"));
    } else if (!isValid(newValue)) {
      writeCallback.onError(
          new EstimoteDeviceException(-3,
              converter.expectFormatMessage()));
    } else {
      doSet(newValue, writeCallback);
    }
  }

  protected void doSet(@NonNull T newValue, @NonNull final BeaconConnection.WriteCallback writeCallback) {
    // toBytes receives the current cached bytes so a converter can change only part of them. The
    // result is stored on the characteristic, which writeCharacteristic then sends.
    characteristic.setValue(converter.toBytes(characteristic.getValue(), newValue));
    blueRock.writeCharacteristic(characteristic, new BlueRock.OperationCallback() {
      @Override public void onSuccess(BluetoothGattCharacteristic characteristic) {
        writeCallback.onSuccess();
      }

      @Override public void onFailure() {
        writeCallback.onError(new EstimoteDeviceException(
            -3,
            "Could not write to beacon"));
      }
    });
  }

  /**
   * Be notified when the value on the device changes. Set to null to disable.
   */
  public final void setNotificationListener(@Nullable final Callback<T> callback) {
    // Disabling needs no connection and does nothing when there is no characteristic.
    if (callback == null) {
      if (characteristic != null) {
        blueRock.disableAllNotifications(characteristic);
      }
    } else {
      // Enabling requires a live connection, checked with checkArgument. Each change is then
      // decoded and passed to the callback.
      checkArgument(blueRock.isConnected());
      blueRock.notifyCharacteristic(characteristic, new BlueRock.OperationCallback() {
        @Override public void onSuccess(BluetoothGattCharacteristic characteristic) {
          callback.onValueReceived(converter.fromBytes(characteristic.getValue()));
        }

        @Override public void onFailure() {
          callback.onFailure();
        }
      });
    }
  }

  /**
   * Be notified via indications when the value on the device changes. Set to null to disable.
   */
  public final void setIndicationListener(@Nullable final Callback<T> callback) {
    // Same flow as setNotificationListener but uses indications; disabling calls the same
    // disableAllNotifications.
    if (callback == null) {
      if (characteristic != null) {
        blueRock.disableAllNotifications(characteristic);
      }
    } else {
      checkArgument(blueRock.isConnected());
      blueRock.indicateCharacteristic(characteristic, new BlueRock.OperationCallback() {
        @Override public void onSuccess(BluetoothGattCharacteristic characteristic) {
          callback.onValueReceived(converter.fromBytes(characteristic.getValue()));
        }

        @Override public void onFailure() {
          callback.onFailure();
        }
      });
    }
  }

  public static <T> Builder<T> newBuilder() {
    return new Builder<T>();
  }

  /**
   * Copies every field, so a caller can override one setter and call build() for a modified
   * property.
   */
  public final Builder<T> builder() {
    return new Builder<T>().blueRock(blueRock)
        .minSupportedAppVersion(minSupportedAppVersionString)
        .availableInBootloader(isAvailableInBootloader)
        .currentSoftwareVersion(currentVersion)
        .characteristic(characteristic)
        .converter(converter);
  }

  public interface Converter<T> {
    T fromBytes(byte[] raw);

    /**
     * previous holds the current bytes, which may be null if nothing is cached.
     */
    byte[] toBytes(byte[] previous, T value);

    String expectFormatMessage();

    boolean isValid(T value);
  }

  /**
   * Unlike reads, writes do not need a cached characteristic value.
   */
  private boolean isAvailableForWrite() {
    return isBootloader()
        && minSupportedAppVersion() <= 0
        && characteristic != null;
  }

  private boolean isAvailableForRead() {
    return isBootloader()
        && minSupportedAppVersion() <= 0
        && characteristic != null
        && characteristic.getValue() != null;
  }

  // true when a version is known and it is not a bootloader version, unless the property is
  // also available in the bootloader
  private boolean isBootloader() {
    // The null check comes first, and the callers use short-circuit &&, so
    // minSupportedAppVersion() runs only after currentVersion is known to be non-null.
    return currentVersion != null
        && !(currentVersion.startsWith("B") && !isAvailableInBootloader);
  }

  /**
   * A result of zero or less means the minimum is not above the current version. Example: minimum
   * "A2.0" against current "A2.1" compares "2.0" with "2.1", giving a negative result, so the
   * property is available. Against "A1.9" the result is positive, so it is not. Any prefix letter
   * on the current version is dropped the same way.
   */
  private int minSupportedAppVersion() {
    return minSupportedAppVersion.compareTo(new ComparableVersion(currentVersion.substring(1)));
  }

  public static class Builder<T> {
    private BlueRock blueRock;
    private String minSupportedAppVersion;
    private boolean isAvailableInBootloader;
    private String currentSoftwareVersion;
    private BluetoothGattCharacteristic characteristic;
    private Converter<T> converter;

    public Builder<T> blueRock(BlueRock blueRock) {
      this.blueRock = blueRock;
      return this;
    }

    public Builder<T> minSupportedAppVersion(String minSupportedAppVersion) {
      this.minSupportedAppVersion = minSupportedAppVersion;
      return this;
    }

    public Builder<T> availableInBootloader(boolean availableInBootloader) {
      isAvailableInBootloader = availableInBootloader;
      return this;
    }

    public Builder<T> currentSoftwareVersion(String currentSoftwareVersion) {
      this.currentSoftwareVersion = currentSoftwareVersion;
      return this;
    }

    public Builder<T> characteristic(BluetoothGattCharacteristic characteristic) {
      this.characteristic = characteristic;
      return this;
    }

    public Builder<T> converter(Converter<T> converter) {
      this.converter = converter;
      return this;
    }

    /**
     * Validation happens here through the constructor, so a missing blueRock, converter or minimum
     * version, or a minimum without the "A" prefix, fails at build time.
     */
    public DeviceProperty<T> build() {
      return new DeviceProperty<T>(blueRock, minSupportedAppVersion, isAvailableInBootloader,
          currentSoftwareVersion, characteristic, converter);
    }
  }
}
