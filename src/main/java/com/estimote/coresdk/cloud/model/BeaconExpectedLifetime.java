/*
 * Describes expected lifetime figures as four String-keyed maps of TimeValue entries, one map for
 * each JSON section: interval, range, power_mode and broadcasting_schemes. Each TimeValue pairs a
 * time, kept as a String, with an alert flag, and nothing here parses or checks either.
 */
package com.estimote.coresdk.cloud.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class BeaconExpectedLifetime {

    /**
     * Codes "0" to "3", one for each combination of basic and smart power mode, held as Strings of
     * the same type as the maps' keys.
     */
    public static final String NO_POWER_MODES = "0";
    public static final String BASIC_POWER_MODE = "1";
    public static final String SMART_POWER_MODE = "2";
    public static final String BASIC_AND_SMART_POWER_MODE = "3";

    @SerializedName("interval")
    public final Map<String, TimeValue> intervals;

    @SerializedName("range")
    public final Map<String, TimeValue> ranges;

    @SerializedName("power_mode")
    public final Map<String, TimeValue> powerModes;

    @SerializedName("broadcasting_schemes")
    public final Map<String, TimeValue> broadcastingSchemes;

    /**
     * The short JSON keys "t" and "a" fill time and alert.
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

    public BeaconExpectedLifetime(Map<String, TimeValue> intervals, Map<String, TimeValue> ranges,
                                  Map<String, TimeValue> powerModes, Map<String, TimeValue> broadcastingSchemes) {
        this.intervals = intervals;
        this.ranges = ranges;
        this.powerModes = powerModes;
        this.broadcastingSchemes = broadcastingSchemes;
    }
}
