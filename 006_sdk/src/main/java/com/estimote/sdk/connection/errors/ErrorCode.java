package com.estimote.sdk.connection.errors;

/**
 * Pairs a numeric code with a readable message. InvalidSettingValueException uses only the
 * message.
 */
public interface ErrorCode {

    /**
     * Return numeric error code
     */
    public int getCode();

    /**
     * Return user-friendly information about reason of the error
     */
    public String getMessage();
}
