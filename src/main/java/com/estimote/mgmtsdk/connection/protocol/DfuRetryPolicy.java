/*
 * Retry policy with a 30 s timeout and 1 s delay. tryCount starts at 1, so the first
 * shouldTryAgain call returns false whatever the error.
 */
package com.estimote.mgmtsdk.connection.protocol;

import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;

public class DfuRetryPolicy implements RetryPolicy {

  private static final long MAX_TIMEOUT_MS = 30 * 1000;
  private static final long MAX_DELAY_MS = 1000;

  private int tryCount = 1;

  @Override public boolean shouldTryAgain(DeviceConnectionException t) {
    tryCount--;

    return tryCount > 0;
  }

  @Override public long getTimeoutMs() {
    return MAX_TIMEOUT_MS;
  }

  @Override public long getDelayMs() {
    return MAX_DELAY_MS;
  }
}
