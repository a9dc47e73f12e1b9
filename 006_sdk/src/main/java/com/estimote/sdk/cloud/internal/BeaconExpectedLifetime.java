/*
 * Gson model for expected battery lifetimes, grouped into four maps by advertising interval,
 * range, power mode and broadcasting scheme. Each map goes from a string key to a TimeValue that
 * holds a time string and an alert flag.
 */
package com.estimote.sdk.cloud.internal;

import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

import java.util.Map;

@SuppressWarnings("UnusedDeclaration")
public class BeaconExpectedLifetime {

    /**
     * Power-mode codes are strings, the same type as the keys of the lifetime maps.
     */
    public static final String NO_POWER_MODES = "0";
    public static final String BASIC_POWER_MODE = "1";
    public static final String SMART_POWER_MODE = "2";
    public static final String BASIC_AND_SMART_POWER_MODE = "3";

    @SerializedName("advertisingInterval")
    public final Map<String, TimeValue> intervals;

    @SerializedName("range")
    public final Map<String, TimeValue> ranges;

    @SerializedName("power_mode")
    public final Map<String, TimeValue> powerModes;

    @SerializedName("broadcasting_schemes")
    public final Map<String, TimeValue> broadcastingSchemes;

    public BeaconExpectedLifetime(Map<String, TimeValue> intervals, Map<String, TimeValue> ranges,
                                  Map<String, TimeValue> powerModes, Map<String, TimeValue> broadcastingSchemes) {
        this.intervals = intervals;
        this.ranges = ranges;
        this.powerModes = powerModes;
        this.broadcastingSchemes = broadcastingSchemes;
    }

    /**
     * One estimate: JSON "t" gives the time as text, and "a" gives a boolean alert flag.
     */
    public static class TimeValue {
        @SerializedName("t")
        public final String time;

        @SerializedName("a")
        public final boolean alert;

        public TimeValue(String time, boolean alert) {
            this.time = time;
            this.alert = alert;
        }
    }
}
