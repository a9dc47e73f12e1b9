package com.estimote.coresdk.cloud.model;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

/**
 * A nearable (sticker) as the cloud describes it (GET /v1/stickers/{identifier}[/info]), and the
 * body that syncs it back (PATCH /v1/stickers/{identifier}).
 */
public class NearableInfo {

    @SerializedName("identifier")
    public String identifier;

    @SerializedName("name")
    public String name;

    @SerializedName("type")
    public NearableType type;

    @SerializedName("color")
    public Color color;

    /**
     * Gson's built-in UUID adapter reads the standard dashed text form.
     */
    @SerializedName("uuid")
    public UUID uuid;

    /**
     * Boxed, so an absent major or minor stays null.
     */
    @SerializedName("major")
    public Integer major;

    @SerializedName("minor")
    public Integer minor;

    @SerializedName("battery_level")
    public BatteryLevel batteryLevel;

    @SerializedName("settings")
    public NearableInfoSettings settings;

    /** The battery's last reported state. */
    public static class BatteryLevel {
        /**
         * A primitive, so a battery_level object without voltage reads as 0.
         */
        @SerializedName("voltage")
        public float voltage;
    }
}
