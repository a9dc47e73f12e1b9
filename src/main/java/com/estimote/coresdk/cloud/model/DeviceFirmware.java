/*
 * Carries one firmware record from JSON and moves it between Android components as a Parcelable.
 * Several JSON keys differ from the Java names; for example, version maps to software and location
 * maps to url. All nine fields are final. They are set by a public constructor, by Gson through
 * reflection, or by the private Parcel constructor, which reads them in exactly the order
 * writeToParcel writes them.
 */
package com.estimote.coresdk.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * POJO for Firmware info to be returned from Cloud API.
 */

public class DeviceFirmware implements Parcelable {

    public @SerializedName("version") final String software;
    public @SerializedName("hardware") final String hardware;
    public @SerializedName("location") final String url;
    public @SerializedName("change_log") final String changelog;
    public @SerializedName("date") final String date;
    public @SerializedName("hash") final String hash;
    public @SerializedName("softdevice_version") final String softdevice;
    public @SerializedName("bootloader_version") final String bootloader;
    public @SerializedName("firmware_app_version") final String application;

    public DeviceFirmware(String software, String hardware, String url, String changelog, String date, String hash, String softdevice, String bootloader, String application) {
        this.software = software;
        this.hardware = hardware;
        this.url = url;
        this.changelog = changelog;
        this.date = date;
        this.hash = hash;
        this.softdevice = softdevice;
        this.bootloader = bootloader;
        this.application = application;
    }

    /**
     * Short form for a version known only by software, hardware and bootloader. The five
     * descriptive strings become empty rather than null, and application copies software. For
     * example, ("4.1", "D3", "1.0") yields application "4.1" and url "".
     */
    public DeviceFirmware(String software, String hardware, String bootloader) {
        this.software = software;
        this.hardware = hardware;
        this.url = "";
        this.changelog = "";
        this.date = "";
        this.hash = "";
        this.softdevice = "";
        this.bootloader = bootloader;
        this.application = software;
    }

    @Override
    public String toString() {
        return "Firmware{" +
                "software='" + software + '\'' +
                ", hardware='" + hardware + '\'' +
                ", url='" + url + '\'' +
                ", changelog='" + changelog + '\'' +
                ", date='" + date + '\'' +
                ", hash='" + hash + '\'' +
                ", softdevice='" + softdevice + '\'' +
                ", bootloader='" + bootloader + '\'' +
                ", application='" + application + '\'' +
                '}';
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel; it delegates to the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<DeviceFirmware> CREATOR = new Parcelable.Creator<DeviceFirmware>() {
        @Override
        public DeviceFirmware createFromParcel(Parcel source) {
            return new DeviceFirmware(source);
        }

        @Override
        public DeviceFirmware[] newArray(int size) {
            return new DeviceFirmware[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because nothing written here is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.software);
        dest.writeString(this.hardware);
        dest.writeString(this.url);
        dest.writeString(this.changelog);
        dest.writeString(this.date);
        dest.writeString(this.hash);
        dest.writeString(this.softdevice);
        dest.writeString(this.bootloader);
        dest.writeString(this.application);
    }

    /**
     * Reads in the same order writeToParcel wrote. writeString and readString carry null through,
     * so null fields survive the round trip.
     */
    private DeviceFirmware(Parcel in) {
        this.software = in.readString();
        this.hardware = in.readString();
        this.url = in.readString();
        this.changelog = in.readString();
        this.date = in.readString();
        this.hash = in.readString();
        this.softdevice = in.readString();
        this.bootloader = in.readString();
        this.application = in.readString();
    }
}
