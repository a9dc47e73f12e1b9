package com.estimote.sdk.connection.exceptions;

/**
 * This exception indicate what operation not completed
 */
public class TimeoutOperationException extends DeviceConnectionException {

    /**
     * Carries no message. The exception type alone signals that the operation did not complete in
     * time.
     */
    public TimeoutOperationException() {
        super();
    }
}
