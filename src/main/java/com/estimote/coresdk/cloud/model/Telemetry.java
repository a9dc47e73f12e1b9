/*
 * Holds one telemetry reading of a beacon device, mapped from snake_case JSON keys by Gson through
 * @SerializedName, with the motion state and the warning flags grouped in two nested classes.
 */
package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.Vector;
import com.google.gson.annotations.SerializedName;

/**
 * Wrapper class for telemetry of a beacon device.
 */
public class Telemetry {

  @SerializedName("identifier") public DeviceId identifier;
  @SerializedName("acceleration") public Vector acceleration;
  @SerializedName("magnetic_field") public Vector magneticField;
  /**
   * Motion and warnings start as empty objects, so when the JSON lacks their keys Gson leaves
   * these defaults and the fields stay non-null.
   */
  @SerializedName("motion") public Motion motion = new Motion();
  @SerializedName("temperature") public Float temperature;
  @SerializedName("ambient_light_level") public Float ambientLight;
  /**
   * A primitive, so a missing key leaves 0 here, while the boxed fields stay null.
   */
  @SerializedName("battery_voltage") public int batteryVoltage;
  @SerializedName("uptime") public Long uptime;
  @SerializedName("scanned_at") public Long timestamp;
  @SerializedName("pressure") public Float pressure;
  @SerializedName("warnings") public Warnings warnings = new Warnings();

  public static class Motion {
    @SerializedName("current_state") public Boolean currentState;
    @SerializedName("current_state_duration") public long currentStateDuration;
    @SerializedName("previous_state_duration") public long previousStateDuration;
  }

  public static class Warnings {
    @SerializedName("application_error") public Boolean applicationError;
    @SerializedName("rtc_error") public Boolean rtcError;
  }
}
