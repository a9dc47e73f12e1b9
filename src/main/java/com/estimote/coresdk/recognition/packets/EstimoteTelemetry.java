/*
 * Holds one telemetry reading from a device as public fields and sends it through an Android
 * Parcel. writeToParcel and CREATOR.createFromParcel must keep the same field order, because a
 * Parcel is read back in the order it was written. Only timestamp, rssi, protocolVersion,
 * deviceId, temperature, ambientLight, the two vectors, batteryVoltage and batteryPercentage go
 * into the parcel, so the other fields come back null or false after a round trip.
 */
package com.estimote.coresdk.recognition.packets;

import android.os.Parcel;
import android.os.Parcelable;

import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.Duration;
import com.estimote.coresdk.recognition.utils.Vector;

import java.util.Arrays;
import java.util.Date;

public class EstimoteTelemetry implements Packet {

    public DeviceId deviceId;
    public int protocolVersion;
    public Date timestamp;
    public int rssi;
    /**
     * Boxed fields such as this one can be null, while the primitive fields default to 0.
     */
    public Double temperature;
    public Double ambientLight;
    public Vector accelerometer;
    public Vector magnetometer;
    public int batteryVoltage;
    public Integer batteryPercentage;
    public Duration motionDuration;
    public Duration previousMotionDuration;
    public Duration uptime;
    public boolean[] GPIO;
    public Boolean motionState;
    public Boolean applicationError;
    public Boolean rtcError;
    public Double pressure;

    @Override
    public String getUniqueKey() {
        // deviceId must be set, or this call throws; the key joins its hex form and the packet
        // type with a colon.
        return deviceId.toHexString() + ":" + getPacketType();
    }

    @Override
    public PacketType getPacketType() {
        return PacketType.ESTIMOTE_TELEMETRY;
    }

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
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // timestamp, temperature and ambientLight must be non-null here, since they are unboxed or
        // dereferenced directly.
        dest.writeLong(timestamp.getTime());
        dest.writeInt(rssi);
        dest.writeInt(protocolVersion);
        // A flags value of 0 is passed on to the nested parcelables when they write themselves.
        dest.writeParcelable(deviceId, 0);
        dest.writeDouble(temperature);
        dest.writeDouble(ambientLight);
        dest.writeParcelable(accelerometer, 0);
        dest.writeParcelable(magnetometer, 0);
        dest.writeInt(batteryVoltage);
        // Written as a value, so a battery percentage that is not reported stays null.
        dest.writeValue(batteryPercentage);
    }

    public static final Parcelable.Creator<EstimoteTelemetry> CREATOR = new Parcelable.Creator<EstimoteTelemetry>() {
        @Override
        public EstimoteTelemetry createFromParcel(Parcel in) {

            EstimoteTelemetry telemetry = new EstimoteTelemetry();
            telemetry.timestamp = new Date(in.readLong());
            telemetry.rssi = in.readInt();
            telemetry.protocolVersion = in.readInt();
            // Each nested parcelable is read with its own class's loader, so the Parcel can
            // rebuild that type.
            telemetry.deviceId = in.readParcelable(DeviceId.class.getClassLoader());
            telemetry.temperature = in.readDouble();
            telemetry.ambientLight = in.readDouble();
            telemetry.accelerometer = in.readParcelable(Vector.class.getClassLoader());
            telemetry.magnetometer = in.readParcelable(Vector.class.getClassLoader());
            telemetry.batteryVoltage = in.readInt();
            // readValue matches the writeValue call above and gives back null if null was written.
            telemetry.batteryPercentage = (Integer) in.readValue(Integer.class.getClassLoader());

            return telemetry;
        }

        @Override
        public EstimoteTelemetry[] newArray(int size) {
            // The Parcel framework uses this to build typed arrays of this packet.
            return new EstimoteTelemetry[size];
        }
    };
}
