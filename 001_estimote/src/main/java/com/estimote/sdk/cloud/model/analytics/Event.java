/*
 * Holds one analytics event as a Gson-mapped record: each public field is read and written under
 * the JSON key named in its annotation, and the nested GpsLocation carries an optional latitude
 * and longitude pair.
 */
package com.estimote.sdk.cloud.model.analytics;

import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

public class Event {

  @SerializedName("event") public EventType eventType;
  @SerializedName("region") public String region;
  @SerializedName("foreground") public boolean foreground;
  @SerializedName("device_id") public String deviceId;
  @SerializedName("timestamp") public long timestamp;
  @SerializedName("gps_location") public GpsLocation gpsLocation;

  public static class GpsLocation {

    @SerializedName("latitude") public double latitude;
    @SerializedName("longitude") public double longitude;

    public GpsLocation(double latitude, double longitude) {
      this.latitude = latitude;
      this.longitude = longitude;
    }
  }

  @Override
  public String toString() {
    // Prints only whether a GPS location is attached, not its coordinates, and shows eventType
    // through its own toString, so ENTER appears as enter.
    return "Event{" +
        "eventType=" + eventType +
        ", region='" + region + '\'' +
        ", foreground=" + foreground +
        ", deviceId='" + deviceId + '\'' +
        ", timestamp=" + timestamp +
        ", gpsLocation=" + (gpsLocation != null) +
        '}';
  }
}
