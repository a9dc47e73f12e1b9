/*
 * Pairs a beacon's Color with its MAC address as a String, read from the JSON keys "color" and
 * "mac". toString prints the color through Color.toString, so it shows the display text, for
 * example Mint Cocktail.
 */
package com.estimote.coresdk.cloud.model;

import com.google.gson.annotations.SerializedName;

public class BeaconPublicInfo {

    @SerializedName("color")
    public final Color color;

    @SerializedName("mac")
    public final String macAddress;


    public BeaconPublicInfo(Color color, String macAddress) {
        this.color = color;
        this.macAddress = macAddress;
    }

    @Override
    public String toString() {
        return "BeaconPublicInfo{" +
                "color=" + color +
                ", macAddress='" + macAddress + '\'' +
                '}';
    }
}
