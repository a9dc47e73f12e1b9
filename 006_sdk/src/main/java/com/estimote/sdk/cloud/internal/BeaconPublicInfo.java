/*
 * Gson model for a beacon's public data: its Color value and its MAC address as text.
 */
package com.estimote.sdk.cloud.internal;

import com.estimote.sdk.cloud.model.Color;
import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

public class BeaconPublicInfo {

    @SerializedName("color")
    public final Color color;

    /**
     * Stored as the raw JSON string, not as a MacAddress object.
     */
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
