package com.estimote.sdk.telemetry;

import android.os.Parcel;
import android.os.Parcelable;

import com.estimote.sdk.DeviceId;

import java.util.Arrays;
import java.util.Date;

/**
 * This class represents the telemetry data broadcasted by Estimote beacons. The
 * contained values depend on the sensors supported by a particular beacon.
 */
public class EstimoteTelemetry implements Parcelable {

    /** Unique beacon identifier. */
    public DeviceId deviceId;
    /** Time at which the beacon's telemetry was received by a smartphone. */
    public Date timestamp;
    /** received signal strength in dBms */
    public int rssi;
    /** temperature in °C */
    public Double temperature;
    /** ambient light in lux */
    public Double ambientLight;
    /** acceleration vector in G */
    public Vector accelerometer;
    /** magnetic field vector */
    public Vector magnetometer;
    /** battery voltage in V */
    public Double batteryVoltage;
    /**
     * Battery level as a percentage of total capacity.
     * May be null if the beacon doesn't support this feature.
     */
    public Integer batteryPercentage;
    /** elapsed time from the last change of motion state */
    public Duration motionDuration;
    /** duration of previous motion state */
    public Duration previousMotionDuration;
    /** beacon uptime */
    public Duration uptime;
    /** current GPIO values */
    public boolean[] GPIO;
    /** current motion state */
    public Boolean motionState;

    /**
     * Only parsed for frames carrying an errors byte; null otherwise.
     */
    public Boolean applicationError;
    public Boolean rtcError;
    /**
     * Upper nibble of the frame header byte; values above zero change the layout of the telemetry
     * subframes.
     */
    public int protocolVersion;

    @Override
    public String toString() {
        return "EstimoteTelemetry{" +
                "deviceId='" + deviceId + '\'' +
                ", timestamp=" + timestamp +
                ", rssi=" + rssi +
                ", temperature=" + temperature +
                ", ambientLight=" + ambientLight +
                ", accelerometer=" + accelerometer +
                ", magnetometer=" + magnetometer +
                ", batteryVoltage=" + batteryVoltage +
                ", batteryPercentage=" + batteryPercentage +
                ", motionDuration=" + motionDuration +
                ", previousMotionDuration=" + previousMotionDuration +
                ", uptime=" + uptime +
                ", GPIO=" + Arrays.toString(GPIO) +
                ", motionState=" + motionState +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only these fields are parcelled; durations, GPIO, motion and error flags are lost across
        // a parcel.
        dest.writeLong(timestamp.getTime());
        dest.writeInt(rssi);
        dest.writeInt(protocolVersion);
        dest.writeParcelable(deviceId, 0);
        // The boxed fields are written as values, so a null temperature, light, voltage or battery
        // percentage is kept as null.
        dest.writeValue(temperature);
        dest.writeValue(ambientLight);
        dest.writeParcelable(accelerometer, 0);
        dest.writeParcelable(magnetometer, 0);
        dest.writeValue(batteryVoltage);
        dest.writeValue(batteryPercentage);
    }

    public static final Parcelable.Creator<EstimoteTelemetry> CREATOR = new Parcelable.Creator<EstimoteTelemetry>() {
        @Override
        public EstimoteTelemetry createFromParcel(Parcel in) {
            EstimoteTelemetry estimoteTelemetry = new EstimoteTelemetry();
            // Reads must keep exactly the write order above, since a parcel holds values without
            // names.
            estimoteTelemetry.timestamp = new Date(in.readLong());
            estimoteTelemetry.rssi = in.readInt();
            estimoteTelemetry.protocolVersion = in.readInt();
            estimoteTelemetry.deviceId = in.readParcelable(DeviceId.class.getClassLoader());
            estimoteTelemetry.temperature = (Double) in.readValue(Double.class.getClassLoader());
            estimoteTelemetry.ambientLight = (Double) in.readValue(Double.class.getClassLoader());
            estimoteTelemetry.accelerometer = in.readParcelable(Vector.class.getClassLoader());
            estimoteTelemetry.magnetometer = in.readParcelable(Vector.class.getClassLoader());
            estimoteTelemetry.batteryVoltage = (Double) in.readValue(Double.class.getClassLoader());
            estimoteTelemetry.batteryPercentage = (Integer) in.readValue(Integer.class.getClassLoader());
            return estimoteTelemetry;
        }

        @Override
        public EstimoteTelemetry[] newArray(int size) {
            return new EstimoteTelemetry[size];
        }
    };

}
