/*
 * Gson model pairing a beacon's MAC address string with its real id.
 */
package com.estimote.sdk.cloud.internal;

import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

public class BeaconSecurity {

    @SerializedName("mac")
    public final String macAddress;

    /**
     * A boxed Integer, so the id can be null instead of defaulting to 0.
     */
    @SerializedName("real_id")
    public final Integer realId;

    public BeaconSecurity(String macAddress, Integer realId) {
        this.macAddress = macAddress;
        this.realId = realId;
    }

    @Override
    public String toString() {
        return "BeaconSecurity{" +
            "macAddress='" + macAddress + '\'' +
            ", realId='" + realId + '\'' +
            '}';
    }
}
