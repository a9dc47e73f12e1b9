/*
 * Builds one event record for sending as JSON: an EventType, a region, a foreground flag, a device
 * id, a timestamp and an optional GpsLocation. foreground and timestamp are primitives, so they
 * default to false and 0 when never set.
 */
package com.estimote.coresdk.cloud.model;

import com.google.gson.annotations.SerializedName;

/**
 * Event object for sending to backend.
 */
public class Event {

    @SerializedName("event")
    public EventType eventType;
    @SerializedName("region")
    public String region;
    @SerializedName("foreground")
    public boolean foreground;
    @SerializedName("device_id")
    public String deviceId;
    @SerializedName("timestamp")
    public long timestamp;
    @SerializedName("gps_location")
    public GpsLocation gpsLocation;

    @Override
    public String toString() {
        // Prints only whether a GPS location is attached, never its coordinates.
        return "Event{" +
                "eventType=" + eventType +
                ", region='" + region + '\'' +
                ", foreground=" + foreground +
                ", deviceId='" + deviceId + '\'' +
                ", timestamp=" + timestamp +
                ", gpsLocation=" + (gpsLocation != null) +
                '}';
    }

    /**
     * Both coordinates are primitive doubles, so an instance always holds numbers, 0.0 if not
     * given.
     */
    public static class GpsLocation {

        @SerializedName("latitude")
        public double latitude;

        @SerializedName("longitude")
        public double longitude;

        public GpsLocation(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }
}
