package com.estimote.mgmtsdk.common.errors;

/**
 * Provide information about problems related to communication with estimote devices
 */
public interface ErrorCode {
    /**
     * Returns integer identifying the error
     * @return error code number
     */
    int getCode();


    /**
     * Human-readable text for the code; it is used as an exception message.
     */
    String getMessage();
}
