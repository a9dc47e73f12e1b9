package com.estimote.mgmtsdk.common.errors;

/**
 * Error of a setting value that fails its own checks before anything is sent to the device.
 */
public class ValidationError implements ErrorCode {

    /**
     * Set once in the constructor and returned unchanged; code and message are not checked here.
     */
    private final int code;
    private final String message;

    public ValidationError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
