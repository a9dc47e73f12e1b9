/*
 * Pairs a MAC address with a boxed real ID taken from the JSON keys "mac" and "real_id". The
 * Integer type lets the ID be null, and toString prints it in quotes even though it is a number.
 */
package com.estimote.coresdk.cloud.model;

import com.google.gson.annotations.SerializedName;

public class BeaconSecurity {

    @SerializedName("mac")
    public final String macAddress;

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
