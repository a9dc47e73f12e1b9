/*
 * Holds a daily window as two second-of-day values, start and end, and converts it to and from
 * hours/minutes/seconds and a byte payload. The long constructor checks both values against [0,
 * 86400). The Time constructor relies on Time's own checks. toBytes writes start then end, each
 * encoded by ByteUtils as UINT32.
 */
package com.estimote.mgmtsdk.feature.settings.api;

import android.bluetooth.BluetoothGattCharacteristic;

import com.estimote.coresdk.repackaged.android_21.ByteUtils;

/**
 * Time interval container, that consists of startTime & endTime.
 * <p/>
 * See {@link Power#scheduledAdvertisingPeriod()}
 */
public class ScheduledPeriod {

    /**
     * Immutable hours/minutes/seconds triple used to build and read back a ScheduledPeriod.
     */
    public static class Time {
        public final int hours;
        public final int minutes;
        public final int seconds;

        /**
         * Rejects any component outside a clock-time range, so the largest accepted time is
         * 23:59:59.
         */
        public Time(int hours, int minutes, int seconds) {
            if (hours < 0 || hours >= 24) {
                throw new IllegalArgumentException("Hours must be in range [0,23]");
            }
            if (minutes < 0 || minutes >= 60) {
                throw new IllegalArgumentException("Minutes must be in range [0,59]");
            }
            if (seconds < 0 || seconds >= 60) {
                throw new IllegalArgumentException("Seconds must be in range [0,59]");
            }

            this.hours = hours;
            this.minutes = minutes;
            this.seconds = seconds;
        }

        /**
         * Splits a second count with no range check. Example: 3725 gives 1 h, 2 min, 5 s. A value
         * of 86400 or more would give hours of 24 or more.
         */
        public Time(long timeInSeconds) {
            this.hours = (int) (timeInSeconds / 3600);
            this.minutes = (int) ((timeInSeconds % 3600) / 60);
            this.seconds = (int) (timeInSeconds % 60);
        }
    }

    private static final long MIN_DAY_TIME = 0;
    /**
     * Exclusive upper bound: 86400 itself is rejected, so the last valid second is 86399.
     */
    private static final long MAX_DAY_TIME = 24 * 60 * 60; // 86400

    private final long startTimeSeconds;
    private final long endTimeSeconds;

    /**
     * Construct a new {@link ScheduledPeriod} object.
     *
     * @param startTimeSeconds time in seconds in range [0, 86400)
     * @param endTimeSeconds   time in seconds in range [0, 86400)
     */
    public ScheduledPeriod(long startTimeSeconds, long endTimeSeconds) {
        // Both bounds are checked before any field is assigned, so an invalid pair throws without
        // producing an object.
        if (startTimeSeconds < MIN_DAY_TIME || startTimeSeconds >= MAX_DAY_TIME) {
            throw new IllegalArgumentException("Scheduled start time must be in range [" +
                    MIN_DAY_TIME + "," + MAX_DAY_TIME + ")");
        }

        if (endTimeSeconds < MIN_DAY_TIME || endTimeSeconds >= MAX_DAY_TIME) {
            throw new IllegalArgumentException("Scheduled end time must be in range [" +
                    MIN_DAY_TIME + "," + MAX_DAY_TIME + ")");
        }

        this.startTimeSeconds = startTimeSeconds;
        this.endTimeSeconds = endTimeSeconds;
    }

    /**
     * Construct a new {@link ScheduledPeriod} object.
     *
     * @param startTime start time
     * @param endTime   end time
     */
    public ScheduledPeriod(Time startTime, Time endTime) {
        // Converts to seconds without the range check used by the other constructor. Example:
        // 13:30:00 gives 3600*13 + 60*30 = 48600.
        long startTimeSeconds = 3600 * startTime.hours + 60 * startTime.minutes + startTime.seconds;
        long endTimeSeconds = 3600 * endTime.hours + 60 * endTime.minutes + endTime.seconds;
        this.startTimeSeconds = startTimeSeconds;
        this.endTimeSeconds = endTimeSeconds;
    }

    /**
     * Get a start time.
     *
     * @return start time
     */
    public Time getStartTime() {
        // Returns a new Time on each call, derived from the stored seconds.
        return new Time(startTimeSeconds);
    }

    /**
     * Get a end time.
     *
     * @return end time
     */
    public Time getEndTime() {
        return new Time(endTimeSeconds);
    }

    public byte[] toBytes() {
        // The cast to int keeps the value because validated times stay below 86400; byte order and
        // length come from ByteUtils.
        byte[] startTime = ByteUtils.toByteArray((int) startTimeSeconds, BluetoothGattCharacteristic.FORMAT_UINT32);
        byte[] endTime = ByteUtils.toByteArray((int) endTimeSeconds, BluetoothGattCharacteristic.FORMAT_UINT32);

        byte[] result = new byte[startTime.length + endTime.length];
        // One pass copies the start bytes first, then the end bytes at an offset of
        // startTime.length, so the start encoding always comes first.
        for (int i = 0; i < result.length; ++i) {
            if (i < startTime.length) {
                result[i] = startTime[i];
            } else {
                result[i] = endTime[i - startTime.length];
            }
        }

        return result;
    }

    @Override
    public String toString() {
        // The text label differs from the class name.
        return "ScheduledTime{" +
                "from=" + startTimeSeconds +
                ", to=" + endTimeSeconds +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        // getClass() comparison, so a subclass instance never equals a ScheduledPeriod.
        if (o == null || getClass() != o.getClass()) { return false; }

        ScheduledPeriod that = (ScheduledPeriod) o;

        if (startTimeSeconds != that.startTimeSeconds) { return false; }
        if (endTimeSeconds != that.endTimeSeconds) { return false; }

        return true;
    }

    @Override
    public int hashCode() {
        // Folds each long into an int by XORing its high and low halves, then combines the two
        // with 31, consistent with equals using both fields.
        int result = (int) (startTimeSeconds ^ (startTimeSeconds >>> 32));
        result = 31 * result + (int) (endTimeSeconds ^ (endTimeSeconds >>> 32));
        return result;
    }
}
