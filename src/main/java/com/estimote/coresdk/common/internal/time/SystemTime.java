package com.estimote.coresdk.common.internal.time;

import android.os.SystemClock;

/**
 * Wrapper around system time calls
 */
public class SystemTime {
  /**
   * Get the current epoch time in milliseconds, i.e.  number of milliseconds since
   * January 1, 1970, midnight GMT.
   */
  public long getCurrentEpochTime() {
    // Wall-clock time, which can jump if the user or network changes the clock.
    return System.currentTimeMillis();
  }

  /**
   * Get the current time, in milliseconds after the last boot. Appropriate to
   * be used for timestamping simple events that don't need to hold their value
   * across device reboots.
   */
  public long getElapsedRealtime() {
    // Monotonic since boot, so it suits measuring intervals but resets on reboot.
    return SystemClock.elapsedRealtime();
  }
}
