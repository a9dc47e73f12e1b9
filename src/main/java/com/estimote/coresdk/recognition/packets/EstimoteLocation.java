/*
 * Holds one decoded location packet (device id, received signal strength, transmit power and
 * channel) and can be passed as a Parcelable.
 */
package com.estimote.coresdk.recognition.packets;

import android.os.Parcel;

import com.estimote.coresdk.recognition.utils.DeviceId;

public class EstimoteLocation implements Packet {
  public final DeviceId id;
  public final int rssi;
  public final int txPower;
  public final int channel;

  public EstimoteLocation(DeviceId id, int rssi, int txPower, int channel) {
    this.channel = channel;
    this.id = id;
    this.rssi = rssi;
    this.txPower = txPower;
  }

  @Override
  public String getUniqueKey() {
    // Joins the id's hex form with the packet type, so repeated sightings of the same device
    // produce the same key.
    return id.toHexString() + ":" + getPacketType();
  }

  @Override
  public PacketType getPacketType() {
    return PacketType.ESTIMOTE_LOCATION;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // CREATOR reads the fields back in this same order, because Java evaluates the constructor
    // arguments left to right. Reordering either side would swap the values.
    dest.writeParcelable(id, flags);
    dest.writeInt(rssi);
    dest.writeInt(txPower);
    dest.writeInt(channel);
  }

  public static final Creator<EstimoteLocation> CREATOR = new Creator<EstimoteLocation>() {
    @Override
    public EstimoteLocation createFromParcel(Parcel source) {
      return new EstimoteLocation((DeviceId)source.readParcelable(DeviceId.class.getClassLoader()),
          source.readInt(), source.readInt(), source.readInt());
    }

    @Override
    public EstimoteLocation[] newArray(int size) {
      return new EstimoteLocation[size];
    }
  };

  @Override
  public String toString() {
    return "EstimoteLocation{" +
        "id=" + id +
        ", rssi=" + rssi +
        ", txPower=" + txPower +
        ", channel=" + channel +
        '}';
  }
}
