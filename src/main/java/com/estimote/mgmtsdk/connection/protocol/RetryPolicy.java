/*
 * Decides whether a failed device connection is retried, and with what timeout and delay.
 */
package com.estimote.mgmtsdk.connection.protocol;

import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;

public interface RetryPolicy {

    boolean shouldTryAgain(DeviceConnectionException e);

    long getTimeoutMs();

    long getDelayMs();

}
