/*
 * Carries two durations across process boundaries as a Parcelable: how long one scan lasts and how
 * long to wait before the next, both in milliseconds. writeToParcel writes the scan period and
 * then the wait time, and CREATOR reads them back in that same order through the constructor, so
 * the two must stay in step. equals and hashCode both use the pair of fields, so instances with
 * equal durations behave as the same value.
 */
package com.estimote.coresdk.scanning.scheduling;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How long one scan lasts and how long the scanner then waits before the next one. Sent to the
 * service as a parcel (foreground and background scan period messages).
 */
public class ScanPeriodData implements Parcelable {

    public final long scanPeriodMillis;
    public final long waitTimeMillis;

    public ScanPeriodData(long scanPeriodMillis, long waitTimeMillis) {
        this.scanPeriodMillis = scanPeriodMillis;
        this.waitTimeMillis = waitTimeMillis;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ScanPeriodData)) return false;
        ScanPeriodData that = (ScanPeriodData) o;
        return scanPeriodMillis == that.scanPeriodMillis && waitTimeMillis == that.waitTimeMillis;
    }

    @Override
    public int hashCode() {
        // The 31 multiplier keeps swapped values apart. For example, scan 1000 with wait 0 hashes
        // to 31000, while scan 0 with wait 1000 hashes to 1000.
        return 31 * Long.hashCode(scanPeriodMillis) + Long.hashCode(waitTimeMillis);
    }

    @Override
    public String toString() {
        return "ScanPeriodData{scanPeriodMillis=" + scanPeriodMillis + ", waitTimeMillis=" + waitTimeMillis + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(scanPeriodMillis);
        dest.writeLong(waitTimeMillis);
    }

    public static final Parcelable.Creator<ScanPeriodData> CREATOR = new Parcelable.Creator<ScanPeriodData>() {
        @Override
        public ScanPeriodData createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readLong becomes
            // scanPeriodMillis and the second becomes waitTimeMillis, matching the write order.
            return new ScanPeriodData(in.readLong(), in.readLong());
        }

        @Override
        public ScanPeriodData[] newArray(int size) {
            return new ScanPeriodData[size];
        }
    };
}
