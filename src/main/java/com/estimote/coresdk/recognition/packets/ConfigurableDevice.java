/*
 * Immutable record of one discovered configurable device, carrying identity fields that must be
 * non-null plus optional signal and motion data, and it can be passed through an Android Parcel.
 * Equality and hashing depend on deviceId alone, so two sightings of the same device with
 * different rssi or discoveryTime compare equal. writeToParcel and CREATOR must read and write the
 * fields in the same order.
 */
package com.estimote.coresdk.recognition.packets;

import android.os.Parcel;

import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.MacAddress;

public class ConfigurableDevice implements Packet {

  public final DeviceType type;
  public final DeviceId deviceId;
  public final MacAddress macAddress;
  public final String appVersion;
  public final String bootloaderVersion;
  public final boolean isShaken;
  public final boolean isClose;
  /** Null when the advertisement gave no reading. */
  public final Integer rssi;
  public final int txPower;
  public final long discoveryTime;

  /**
   * The short form fills in defaults: not shaken, not close, rssi null, txPower 0 and
   * discoveryTime 0.
   */
  public ConfigurableDevice(DeviceType type, DeviceId deviceId, MacAddress macAddress, String appVersion, String bootloaderVersion) {
    this(type, deviceId, macAddress, appVersion, bootloaderVersion, false, false, null, 0, 0);
  }

  public ConfigurableDevice(DeviceType type, DeviceId deviceId, MacAddress macAddress, String appVersion, String bootloaderVersion,
                            boolean isShaken, boolean isClose, Integer rssi, int txPower, long discoveryTime) {
    // Only these five fields are required; rssi may be null and the primitives need no check.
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
    this.isShaken = isShaken;
    this.isClose = isClose;
    this.rssi = rssi;
    this.txPower = txPower;
    this.discoveryTime = discoveryTime;
  }

  @Override
  public String getUniqueKey() {
    // The key is the device id in hex, a colon, then the packet type's string form, which is
    // always CONFIGURABLE_DEVICE for this class.
    return deviceId.toHexString() + ":" + getPacketType();
  }

  @Override
  public PacketType getPacketType() {
    return PacketType.CONFIGURABLE_DEVICE;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ConfigurableDevice that = (ConfigurableDevice) o;
    // The constructor rejects a null deviceId, so in practice this reduces to deviceId.equals.
    return (deviceId != null) ? deviceId.equals(that.deviceId) : (that.deviceId == null);
  }

  @Override
  public int hashCode() {
    // Kept consistent with equals by hashing only deviceId.
    return (deviceId != null) ? deviceId.hashCode() : 0;
  }

  public static final Creator<ConfigurableDevice> CREATOR = new Creator<ConfigurableDevice>() {

    public ConfigurableDevice createFromParcel(Parcel source) {
      // The reads mirror writeToParcel field for field. The type is restored by ordinal, so
      // reordering the DeviceType constants changes which type an existing parcel decodes to.
      return new ConfigurableDevice(
          DeviceType.values()[source.readInt()],
          (DeviceId) source.readParcelable(ConfigurableDevice.class.getClassLoader()),
          (MacAddress) source.readParcelable(ConfigurableDevice.class.getClassLoader()),
          source.readString(),
          source.readString(),
          source.readInt() != 0,
          source.readInt() != 0,
          (Integer) source.readValue(null),
          source.readInt(),
          source.readLong());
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
    dest.writeInt(type.ordinal());
    dest.writeParcelable(deviceId, flags);
    dest.writeParcelable(macAddress, flags);
    dest.writeString(appVersion);
    dest.writeString(bootloaderVersion);
    dest.writeInt(isShaken ? 1 : 0);
    dest.writeInt(isClose ? 1 : 0);
    // writeValue is used because rssi may be null; the matching readValue returns either the boxed
    // Integer or null.
    dest.writeValue(rssi);
    dest.writeInt(txPower);
    dest.writeLong(discoveryTime);
  }

  @Override
  public String toString() {
    // Only identity fields and rssi are printed; isShaken, isClose, txPower and discoveryTime are
    // left out.
    return "ConfigurableDevice{" +
        "type=" + type +
        ", deviceId=" + deviceId +
        ", macAddress=" + macAddress +
        ", appVersion='" + appVersion + '\'' +
        ", bootloaderVersion='" + bootloaderVersion + '\'' +
        ", rssi=" + rssi +
        '}';
  }
}
