/*
 * Immutable description of a firmware release that Gson fills from JSON through the serialized
 * names, and that can be passed between Android components as a Parcelable. writeToParcel and the
 * private Parcel constructor handle the same five strings in the same order. CREATOR is the hook
 * the platform uses to rebuild an instance from that data.
 */
package com.estimote.sdk.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

@SuppressWarnings("WeakerAccess")
public class Firmware implements Parcelable {

  @SerializedName("software")
  public final String software;

  @SerializedName("hardware")
  public final String hardware;

  @SerializedName("url")
  public final String url;

  @SerializedName("rescue_url")
  public final String rescueUrl;

  @SerializedName("changelog")
  public final String changelog;

  public Firmware(String software, String hardware, String url, String rescueUrl,
      String changelog) {
    this.software = software;
    this.hardware = hardware;
    this.url = url;
    this.rescueUrl = rescueUrl;
    this.changelog = changelog;
  }

  @Override public String toString() {
    return "Firmware{"
        + "software='" + software + '\''
        + ", hardware='" + hardware + '\''
        + ", url='" + url + '\''
        + ", rescueUrl='" + rescueUrl + '\''
        + ", changelog='" + changelog + '\''
        + '}';
  }

  @Override
  public int describeContents() {
    // No field holds a file descriptor, so no special content flags are reported.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Parcel stores the values without field names, so this order must match the reads in the
    // private constructor. Swapping two lines would silently swap values, such as url and
    // rescueUrl.
    dest.writeString(this.software);
    dest.writeString(this.hardware);
    dest.writeString(this.url);
    dest.writeString(this.rescueUrl);
    dest.writeString(this.changelog);
  }

  public static final Parcelable.Creator<Firmware> CREATOR = new Parcelable.Creator<Firmware>() {
    @Override
    public Firmware createFromParcel(Parcel source) {
      return new Firmware(source);
    }

    @Override
    public Firmware[] newArray(int size) {
      return new Firmware[size];
    }
  };

  /**
   * Reached only through CREATOR. It reads in exactly the order writeToParcel wrote. Null strings
   * come back as null because writeString and readString carry nulls.
   */
  private Firmware(Parcel in) {
    this.software = in.readString();
    this.hardware = in.readString();
    this.url = in.readString();
    this.rescueUrl = in.readString();
    this.changelog = in.readString();
  }
}
