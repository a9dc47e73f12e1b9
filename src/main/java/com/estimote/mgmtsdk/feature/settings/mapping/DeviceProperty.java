/*
 * Ties one Bluetooth GATT characteristic to a typed value through a Converter, and reads, writes
 * or subscribes to it over a BlueRock connection. Every version string carries a one-letter
 * prefix. The first character is stripped before comparison, so the required "A" version is
 * compared against the device's current version. A current version starting with "B" is refused
 * unless the property is marked as available in the bootloader. get() decodes bytes already cached
 * in the characteristic, while getAsync, set and the listeners go through BlueRock and report back
 * via callbacks.
 */
package com.estimote.mgmtsdk.feature.settings.mapping;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;

import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.connection.bluerock.BlueRock;
import com.estimote.coresdk.connection.gatt.GattError;
import org.apache.maven.artifact.versioning.ComparableVersion;
import com.estimote.mgmtsdk.common.exceptions.EstimoteDeviceException;
import com.estimote.mgmtsdk.connection.api.BeaconConnection;

/**
 * Async-able property read/write interface.
 *
 * Uses {@link BlueRock} to set or get bytes from beacon.
 * This implementation is based on {@link BluetoothGattCharacteristic}.
 */
@TargetApi(18)
public class DeviceProperty<T> implements Property<T> {
  final BlueRock blueRock;
  final String minSupportedAppVersionString;
  final boolean isAvailableInBootloader;
  final String currentVersion;
  /**
   * Parsed form of the minimum version with its leading 'A' removed; for example "A4.0.0" is
   * stored as ComparableVersion("4.0.0").
   */
  final ComparableVersion minSupportedAppVersion;
  final BluetoothGattCharacteristic characteristic;
  final Converter<T> converter;

  DeviceProperty(BlueRock blueRock, String minSupportedAppVersion, boolean isAvailableInBootloader,
                 String currentVersion,
                 BluetoothGattCharacteristic characteristic, Converter<T> converter) {
    this.blueRock = Preconditions.checkNotNull(blueRock, "blueRock == null");

    Preconditions.checkNotNull(minSupportedAppVersion, "minSupportedAppVersion == null");
    Preconditions.checkArgument(minSupportedAppVersion.startsWith("A"), "minSupportedAppVersion should start with A character");
    this.minSupportedAppVersionString = minSupportedAppVersion;
    this.minSupportedAppVersion = new ComparableVersion(minSupportedAppVersion.substring(1));
    this.isAvailableInBootloader = isAvailableInBootloader;
    // currentVersion and characteristic are not null-checked here; the availability checks treat
    // either being null as unavailable.
    this.currentVersion = currentVersion;
    this.characteristic = characteristic;
    this.converter = Preconditions.checkNotNull(converter, "converter == null");
  }

  @Override
  public final String getMinimumSupportedAppVersion() {
    return minSupportedAppVersionString;
  }

  @Override
  public final boolean isAvailable() {
    // Uses the read rules, so a property whose characteristic holds no cached value yet reports
    // unavailable even when it could be written.
    return isAvailableForRead();
  }

  public final boolean isValid(T value) {
    return converter.isValid(value);
  }

  public final String expectFormatMessage() {
    return converter.expectFormatMessage();
  }


  @Override
  public final T get() {
    // Returns null rather than failing when the version gate fails or nothing has been read yet;
    // no device traffic happens here.
    if (!isAvailableForRead()) {
      return null;
    }
    return converter.fromBytes(characteristic.getValue());
  }

  @Override
  public void getAsync(final Callback<T> callback) {
    Preconditions.checkArgument(callback != null, "Callback cannot be null");

    // Fails at once without issuing a GATT read when the link is down.
    if (!blueRock.isConnected()) {
      callback.onFailure();
      return;
    }

    blueRock.readCharacteristic(characteristic, new BlueRock.OperationCallback<BluetoothGattCharacteristic>() {
      @Override
      public void onSuccess(BluetoothGattCharacteristic characteristic) {
        // Decodes the freshly read bytes from the characteristic passed to the callback.
        callback.onValueReceived(converter.fromBytes(characteristic.getValue()));
      }

      @Override
      public void onFailure(GattError gattError, int errorCode) {
        callback.onFailure();
      }
    });
  }

  /**
   * Checks availability first, then value format, and only then writes; both rejections use error
   * code -3 and never reach the device.
   */
  public final void set(T newValue, final BeaconConnection.WriteCallback writeCallback) {
    if (!isAvailableForWrite()) {
      writeCallback.onError(new EstimoteDeviceException(-3, "Property is not available"));
      return;
    }

    if (!isValid(newValue)) {
      writeCallback.onError(new EstimoteDeviceException(-3, converter.expectFormatMessage()));
      return;
    }

    doSet(newValue, writeCallback);
  }

  /**
   * The converter receives the current cached bytes so it can keep untouched parts of the value.
   * The characteristic's local value is replaced before the device confirms the write.
   */
  protected void doSet(T newValue, final BeaconConnection.WriteCallback writeCallback) {
    characteristic.setValue(converter.toBytes(characteristic.getValue(), newValue));

    blueRock.writeCharacteristic(characteristic, new BlueRock.OperationCallback<BluetoothGattCharacteristic>() {
      @Override
      public void onSuccess(BluetoothGattCharacteristic characteristic) {
        writeCallback.onSuccess();
      }

      @Override
      public void onFailure(GattError gattError, int errorCode) {
        writeCallback.onError(new EstimoteDeviceException(-3, "Could not write to beacon"));
      }
    });
  }

  /**
   * A null callback turns off all notifications on the characteristic, if any, and returns.
   * Otherwise the connection must already be up, or checkArgument rejects the call.
   */
  public final void setNotificationListener(final Callback<T> callback) {
    // Disables notifications for this property
    if (callback == null) {
      if (characteristic != null) blueRock.disableAllNotifications(characteristic);
      return;
    }
    //check that connection is established before registering a listener
    Preconditions.checkArgument(blueRock.isConnected());
    // enable notification for property
    blueRock.notifyCharacteristic(characteristic, new BlueRock.OperationCallback<BluetoothGattCharacteristic>() {
      @Override
      public void onSuccess(BluetoothGattCharacteristic characteristic) {
        // read bytes from characteristic and callback received value
        callback.onValueReceived(converter.fromBytes(characteristic.getValue()));
      }

      @Override
      public void onFailure(GattError gattError, int errorCode) {
        callback.onFailure();
      }
    });
  }

  /**
   * Mirrors setNotificationListener but subscribes to indications; a null callback likewise calls
   * disableAllNotifications.
   */
  public final void setIndicationListener(final Callback<T> callback) {
    // Disables notifications for this property
    if (callback == null) {
      if (characteristic != null) blueRock.disableAllNotifications(characteristic);
      return;
    }
    //check that connection is established before registering a listener
    Preconditions.checkArgument(blueRock.isConnected());
    // enable indication for property
    blueRock.indicateCharacteristic(characteristic, new BlueRock.OperationCallback<BluetoothGattCharacteristic>() {
      @Override
      public void onSuccess(BluetoothGattCharacteristic characteristic) {
        // read bytes from characteristic and callback received value
        callback.onValueReceived(converter.fromBytes(characteristic.getValue()));
      }

      @Override
      public void onFailure(GattError gattError, int errorCode) {
        callback.onFailure();
      }
    });
  }

  public static <T> Builder<T> newBuilder() {
    return new Builder<T>();
  }

  /**
   * Copies all six inputs into a fresh Builder, so a caller can change one of them, such as the
   * current software version, and build an updated property.
   */
  public final Builder<T> builder() {
    return new Builder<T>()
        .blueRock(blueRock)
        .minSupportedAppVersion(minSupportedAppVersionString)
        .availableInBootloader(isAvailableInBootloader)
        .currentSoftwareVersion(currentVersion)
        .characteristic(characteristic)
        .converter(converter);
  }

  private boolean isAvailableForWrite() {
    // Example: current "B1.2" with isAvailableInBootloader false gives false. Current "A4.1"
    // against minimum "A4.0" compares 4.0 to 4.1, giving a result of at most zero, so writing is
    // allowed if the characteristic exists.
    if (currentVersion == null || (currentVersion.startsWith("B") && !isAvailableInBootloader)) {
      return false;
    }
    String currentPureVersion = currentVersion.substring(1);
    return minSupportedAppVersion.compareTo(new ComparableVersion(currentPureVersion)) <= 0
        && characteristic != null;
  }

  private boolean isAvailableForRead() {
    if (currentVersion == null || (currentVersion.startsWith("B") && !isAvailableInBootloader)) {
      return false;
    }
    // The first character is dropped whatever letter it is, and only the remainder is compared.
    String currentPureVersion = currentVersion.substring(1);
    // Same gate as writing, plus a cached characteristic value so that get() has bytes to decode.
    return minSupportedAppVersion.compareTo(new ComparableVersion(currentPureVersion)) <= 0
        && characteristic != null && characteristic.getValue() != null;
  }

  /**
   * fromBytes decodes characteristic bytes; toBytes builds new bytes from the original ones and
   * the new value; isValid and expectFormatMessage guard set() before any write.
   */
  public interface Converter<T> {
    T fromBytes(byte[] bytes);
    byte[] toBytes(byte[] original, T newValue);
    boolean isValid(T value);
    String expectFormatMessage();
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
      this.isAvailableInBootloader = availableInBootloader;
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
     * The builder validates nothing itself; a missing BlueRock, converter or minimum version, or
     * one without an "A" prefix, is rejected by the constructor.
     */
    public DeviceProperty<T> build() {
      return new DeviceProperty<T>(blueRock, minSupportedAppVersion, isAvailableInBootloader,
          currentSoftwareVersion, characteristic, converter);
    }
  }
}
