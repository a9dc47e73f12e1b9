package com.estimote.sdk.connection.internal.protocols;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.exceptions.OperationException;

/**
  * Default retry policy with 5 seconds of timeout and 500ms of delay between retries.
  */
public class DefaultRetryPolicy implements RetryPolicy {

  /**
   * Reduced on each failure and never reset, so an instance serves one operation.
   */
  private int tryCount = 3;
  private final long timeout = 5000;
  private final long delay = 500;

  @Override public boolean shouldTryAgain(DeviceConnectionException exception) {
    // The count drops before the type check, so an OperationException also uses up one of the
    // three tries; only the second retry gets a yes, as the third call leaves zero.
    tryCount--;
    if (exception instanceof OperationException) {
      // no retry on operation exception
      return false;
    } else {
      return tryCount > 0;
    }
  }

  @Override public long getTimeoutMs() {
    return timeout;
  }

  @Override public long getDelayMs() {
    return delay;
  }
}
