package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.recognition.utils.MacAddress;
import com.google.gson.annotations.SerializedName;

import java.util.UUID;

/**
 * A beacon as the cloud lists it (GET /v1/beacons, /v1/beacons/{mac}), and the body of an update
 * (PUT /v1/beacons/{mac}), where fields left null are not sent and stay as they are.
 */
public class BeaconInfo {

    @SerializedName("mac")
    public final MacAddress macAddress;

    @SerializedName("uuid")
    public final UUID uuid;

    /**
     * Boxed so an unset major or minor stays null instead of becoming 0.
     */
    @SerializedName("major")
    public final Integer major;

    @SerializedName("minor")
    public final Integer minor;

    @SerializedName("name")
    public final String name;

    @SerializedName("settings")
    public final BeaconInfoSettings settings;

    public BeaconInfo(MacAddress macAddress, UUID uuid, Integer major, Integer minor, String name,
                      BeaconInfoSettings settings) {
        this.macAddress = macAddress;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.name = name;
        this.settings = settings;
    }

    /**
     * Mutable builder of an update (the address goes in the request's path); fields left null stay
     * null in the result.
     */
    public static class Builder {
        /**
         * Public, so these may be set directly as well as through the setters. build() reads
         * whatever they hold when it is called.
         */
        public UUID uuid;
        public Integer major;
        public Integer minor;
        public String name;
        public BeaconInfoSettings settings;

        public Builder setUuid(UUID uuid) {
            this.uuid = uuid;
            return this;
        }

        public Builder setMajor(Integer major) {
            this.major = major;
            return this;
        }

        public Builder setMinor(Integer minor) {
            this.minor = minor;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setSettings(BeaconInfoSettings settings) {
            this.settings = settings;
            return this;
        }

        /**
         * Each call makes a new instance from the current field values, so one builder can produce
         * several updates.
         */
        public BeaconInfo build() {
            // macAddress is always null here, so the result never carries the address itself.
            return new BeaconInfo(null, uuid, major, minor, name, settings);
        }
    }
}
