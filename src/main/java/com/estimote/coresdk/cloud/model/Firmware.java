/*
 * Holds a firmware record mapped from the JSON keys software, hardware, url, rescue_url and
 * changelog, and passes it between Android components as a Parcelable. The fields are final and
 * set once: by the public constructor, by Gson, or by the private Parcel constructor. That
 * constructor must read them in the order writeToParcel writes them.
 */
package com.estimote.coresdk.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * POJO for firmware info to be returned from Cloud API.
 */
public class Firmware implements Parcelable {

    public @SerializedName("software") final String software;
    public @SerializedName("hardware") final String hardware;
    public @SerializedName("url") final String url;
    public @SerializedName("rescue_url") final String rescueUrl;
    public @SerializedName("changelog") final String changelog;

    public Firmware(String software, String hardware, String url, String rescueUrl, String changelog) {
        this.software = software;
        this.hardware = hardware;
        this.url = url;
        this.rescueUrl = rescueUrl;
        this.changelog = changelog;
    }

    @Override
    public String toString() {
        return "Firmware{" +
                "software='" + software + '\'' +
                ", hardware='" + hardware + '\'' +
                ", url='" + url + '\'' +
                ", rescueUrl='" + rescueUrl + '\'' +
                ", changelog='" + changelog + '\'' +
                '}';
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel; it delegates to the private Parcel
     * constructor.
     */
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.software);
        dest.writeString(this.hardware);
        dest.writeString(this.url);
        dest.writeString(this.rescueUrl);
        dest.writeString(this.changelog);
    }

    /**
     * Reads back in write order; readString returns null wherever null was written.
     */
    private Firmware(Parcel in) {
        this.software = in.readString();
        this.hardware = in.readString();
        this.url = in.readString();
        this.rescueUrl = in.readString();
        this.changelog = in.readString();
    }
}
