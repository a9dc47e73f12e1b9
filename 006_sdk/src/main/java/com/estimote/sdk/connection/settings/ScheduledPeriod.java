/*
 * Holds a daily time window as start and end seconds since midnight and converts it to bytes for
 * the device. Either end can be given as seconds or as Time values, and the getters turn seconds
 * back into Time. No order between start and end is enforced.
 */
package com.estimote.sdk.connection.settings;

import com.estimote.sdk.internal.utils.ByteUtils;

public class ScheduledPeriod {

    private static final long MIN_DAY_TIME = 0;
    /**
     * 86400 seconds in a day, used as an exclusive upper bound, so the last valid second is 86399.
     */
    private static final long MAX_DAY_TIME = 24 * 60 * 60;

    private final long startTimeSeconds;
    private final long endTimeSeconds;

    public static class Time {
        public final int hours;
        public final int minutes;
        public final int seconds;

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
         * Splits without range checks; 3725 gives 1 hour, 2 minutes and 5 seconds.
         */
        public Time(long timeInSeconds) {
            this.hours = (int) (timeInSeconds / 3600);
            this.minutes = (int) (timeInSeconds % 3600 / 60);
            this.seconds = (int) (timeInSeconds % 60);
        }
    }

    /**
     * Both bounds must lie in [0, 86400); equal values are accepted.
     */
    public ScheduledPeriod(long startTimeSeconds, long endTimeSeconds) {
        if (startTimeSeconds < MIN_DAY_TIME || startTimeSeconds >= MAX_DAY_TIME) {
            throw new IllegalArgumentException("Scheduled start time must be in range [" + MIN_DAY_TIME + "," + MAX_DAY_TIME + ")");
        }
        if (endTimeSeconds < MIN_DAY_TIME || endTimeSeconds >= MAX_DAY_TIME) {
            throw new IllegalArgumentException("Scheduled end time must be in range [" + MIN_DAY_TIME + "," + MAX_DAY_TIME + ")");
        }

        this.startTimeSeconds = startTimeSeconds;
        this.endTimeSeconds = endTimeSeconds;
    }

    /**
     * Unlike the seconds constructor, this one does no range check; a Time built with the
     * three-field constructor is at most 23:59:59, which gives 86399.
     */
    public ScheduledPeriod(ScheduledPeriod.Time startTime, ScheduledPeriod.Time endTime) {
        long start = startTime.hours * 3600 + startTime.minutes * 60 + startTime.seconds;
        long end = endTime.hours * 3600 + endTime.minutes * 60 + endTime.seconds;

        this.startTimeSeconds = start;
        this.endTimeSeconds = end;
    }

    public Time getStartTime() {
        return new Time(startTimeSeconds);
    }

    public Time getEndTime() {
        return new Time(endTimeSeconds);
    }

    public byte[] toBytes() {
        byte[] startTimeArray = ByteUtils.toByteArray((int) startTimeSeconds, 5 * 4);
        byte[] endTimeArray = ByteUtils.toByteArray((int) endTimeSeconds, 5 * 4);
        // Start bytes come first and end bytes follow; each part's length is whatever
        // ByteUtils.toByteArray returns for the given arguments.
        byte[] resultArray = new byte[startTimeArray.length + endTimeArray.length];

        for (int i = 0; i < resultArray.length; ++i) {
            if(i < startTimeArray.length) {
                resultArray[i] = startTimeArray[i];
            } else {
                resultArray[i] = endTimeArray[i - startTimeArray.length];
            }
        }
        return resultArray;
    }

    @Override
    public String toString() {
        // Labels the output ScheduledTime, not ScheduledPeriod.
        return "ScheduledTime{" +
                "from=" + startTimeSeconds +
                ", to=" + endTimeSeconds +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ScheduledPeriod that = (ScheduledPeriod) o;

        // Equality uses both times, matching hashCode, so two periods with equal start and end
        // behave as the same map key.
        if (startTimeSeconds != that.startTimeSeconds) return false;
        if (endTimeSeconds != that.endTimeSeconds) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (int) (startTimeSeconds ^ (startTimeSeconds >>> 32));
        result = 31 * result + (int) (endTimeSeconds ^ (endTimeSeconds >>> 32));
        return result;
    }
}
