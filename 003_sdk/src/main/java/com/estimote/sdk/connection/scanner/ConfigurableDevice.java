package com.estimote.sdk.connection.scanner;

import android.os.Parcel;
import android.os.Parcelable;

import com.estimote.sdk.DeviceId;
import com.estimote.sdk.MacAddress;
import com.estimote.sdk.internal.Preconditions;

/**
 * Device found while scanning that can be configured. All fields are final and must not be null.
 */
public class ConfigurableDevice implements Parcelable {

  public final DeviceType type;
  public final DeviceId deviceId;
  public final MacAddress macAddress;
  public final String appVersion;
  public final String bootloaderVersion;

  public ConfigurableDevice(DeviceType type, DeviceId deviceId, MacAddress macAddress, String appVersion, String bootloaderVersion) {
    Preconditions.checkNotNull(type, "Device type cannot be null");
    Preconditions.checkNotNull(deviceId, "Device ID cannot be null");
    Preconditions.checkNotNull(macAddress, "MAC address cannot be null");
    Preconditions.checkNotNull(appVersion, "App version cannot be null");
    Preconditions.checkNotNull(bootloaderVersion, "Bootloader version cannot be null");
    this.type = type;
    this.deviceId = deviceId;
    this.macAddress = macAddress;
    this.appVersion = appVersion;
    this.bootloaderVersion = bootloaderVersion;
  }

  /**
   * Two instances are equal only by deviceId. Type, MAC address and version strings are ignored,
   * so the same device seen with different versions counts as equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ConfigurableDevice that = (ConfigurableDevice) o;
    // The constructor rejects a null deviceId, so the null branches here are never taken.
    return (deviceId != null) ? deviceId.equals(that.deviceId) : (that.deviceId == null);
  }

  @Override
  public int hashCode() {
    return (deviceId != null) ? deviceId.hashCode() : 0;
  }

  public static final Creator<ConfigurableDevice> CREATOR = new Creator<ConfigurableDevice>() {

    public ConfigurableDevice createFromParcel(Parcel source) {
      // Fields are read back in the same order writeToParcel writes them. Changing either method
      // means changing both.
      return new ConfigurableDevice(
          DeviceType.values()[source.readInt()],
          (DeviceId) source.readParcelable(ConfigurableDevice.class.getClassLoader()),
          (MacAddress) source.readParcelable(ConfigurableDevice.class.getClassLoader()),
          source.readString(),
          source.readString());
    }

    public ConfigurableDevice[] newArray(int size) {
      return new ConfigurableDevice[size];
    }

  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The enum is stored by ordinal. Reordering or inserting DeviceType constants changes how
    // parcels written before the change are read back.
    dest.writeInt(type.ordinal());
    dest.writeParcelable(deviceId, flags);
    dest.writeParcelable(macAddress, flags);
    dest.writeString(appVersion);
    dest.writeString(bootloaderVersion);
  }

  @Override
  public String toString() {
    return "ConfigurableDevice{" +
        "type=" + type +
        ", deviceId=" + deviceId +
        ", macAddress=" + macAddress +
        ", appVersion='" + appVersion + '\'' +
        ", bootloaderVersion='" + bootloaderVersion + '\'' +
        '}';
  }
}
