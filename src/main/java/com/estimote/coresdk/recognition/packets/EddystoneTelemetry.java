/*
 * Holds the four values decoded from an Eddystone telemetry frame as an immutable, parcelable
 * value object. Equality and hashing cover all four fields. Temperature is compared with
 * Double.compare and hashed from its long bits, so 0.0 and -0.0 count as different. writeToParcel
 * and CREATOR must keep the same field order: int, double, long, long.
 */
package com.estimote.coresdk.recognition.packets;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents the telemetry data part of the Eddystone spec
 */
public class EddystoneTelemetry implements Parcelable {

    /**
     * The battery voltage in millivolts.
     */
    public final int batteryVoltage;

    /**
     * The temperature of the beacon.
     */
    public final double temperature;

    /**
     * The total number of packets this beacon has advertised.
     */
    public final long packetCounter;

    /**
     * The time in milliseconds this beacon has been running.
     */
    public final long uptimeMillis;

    /**
     * @hide
     */
    public EddystoneTelemetry(int batteryVoltage, double temperature, long packetCounter, long uptimeMillis) {
        this.batteryVoltage = batteryVoltage;
        this.temperature = temperature;
        this.packetCounter = packetCounter;
        this.uptimeMillis = uptimeMillis;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        EddystoneTelemetry telemetry = (EddystoneTelemetry) o;

        if (batteryVoltage != telemetry.batteryVoltage)
            return false;
        // Double.compare treats NaN as equal to itself, unlike ==, which keeps equals consistent
        // with the bit-based hashCode.
        if (Double.compare(telemetry.temperature, temperature) != 0)
            return false;
        if (packetCounter != telemetry.packetCounter)
            return false;
        return uptimeMillis == telemetry.uptimeMillis;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = batteryVoltage;
        temp = Double.doubleToLongBits(temperature);
        // XOR-ing the high and low halves of the 64-bit pattern lets both halves affect the int
        // hash.
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (int) (packetCounter ^ (packetCounter >>> 32));
        result = 31 * result + (int) (uptimeMillis ^ (uptimeMillis >>> 32));
        return result;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.batteryVoltage);
        dest.writeDouble(this.temperature);
        dest.writeLong(this.packetCounter);
        dest.writeLong(this.uptimeMillis);
    }

    public static final Parcelable.Creator<EddystoneTelemetry> CREATOR = new Parcelable.Creator<EddystoneTelemetry>() {
        public EddystoneTelemetry createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the two readLong calls fill packetCounter
            // and then uptimeMillis, matching the write order.
            return new EddystoneTelemetry(source.readInt(), source.readDouble(), source.readLong(), source.readLong());
        }

        public EddystoneTelemetry[] newArray(int size) {
            return new EddystoneTelemetry[size];
        }
    };

    @Override
    public String toString() {
        return "telemetry{" +
                "battery(mV)=" + batteryVoltage +
                ", temp=" + temperature +
                ", counter=" + packetCounter +
                ", uptime(ms)=" + uptimeMillis +
                '}';
    }
}
