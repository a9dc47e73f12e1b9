/*
 * Gson-mapped snapshot of a device's sensor readings. Boxed fields such as temperature or uptime
 * stay null when their key is absent, so callers can tell a missing reading from a zero. motion
 * and warnings start out as empty objects, so a fresh instance can reach their fields without a
 * null check.
 */
package com.estimote.sdk.cloud.model;

import com.estimote.sdk.DeviceId;
import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;
import com.estimote.sdk.telemetry.Vector;

@SuppressWarnings("WeakerAccess")
public class Telemetry {
  @SerializedName("identifier")
  public DeviceId identifier;

  @SerializedName("acceleration")
  public Vector acceleration;

  @SerializedName("magnetic_field")
  public Vector magneticField;

  @SerializedName("motion")
  public Motion motion = new Motion();

  @SerializedName("temperature")
  public Float temperature;

  @SerializedName("ambient_light_level")
  public Float ambientLight;

  @SerializedName("battery_voltage")
  public Float batteryVoltage;

  @SerializedName("uptime")
  public Long uptime;

  @SerializedName("warnings")
  public Warnings warnings = new Warnings();

  /**
   * currentState is boxed and may be null. The two durations are primitive, so an absent key
   * leaves 0, which cannot be told apart from a real zero.
   */
  public static class Motion {
    @SerializedName("current_state")
    public Boolean currentState;

    @SerializedName("current_state_duration")
    public long currentStateDuration;

    @SerializedName("previous_state_duration")
    public long previousStateDuration;
  }

  /**
   * Both flags are boxed, so null means the key was absent rather than false.
   */
  public static class Warnings {
    @SerializedName("application_error")
    public Boolean applicationError;

    @SerializedName("rtc_error")
    public Boolean rtcError;
  }
}
