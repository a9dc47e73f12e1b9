package com.estimote.coresdk.scanning.scheduling;

/**
 * Wakes the scanning service after a delay, also while the device sleeps; one pending alarm at a
 * time.
 */
public interface AlarmManager {

    /** Replaces the pending alarm with one that fires in {@code milliseconds}. */
    void setAlarm(long milliseconds);

    /**
     * Cancels the pending alarm, if there is one.
     */
    void cancelAlarm();
}
