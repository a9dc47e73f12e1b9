/*
 * Signals a failed device authentication. Its four constructors pass message and cause
 * combinations straight to DeviceConnectionException without adding any state of their own.
 */
package com.estimote.sdk.connection.exceptions;

/**
 * This exception indicates error in device authorization
 */
public class DeviceAuthenticationException extends DeviceConnectionException {
    
    public DeviceAuthenticationException() {super();}
    
    public DeviceAuthenticationException(String message) {
        super(message);
    }
    
    public DeviceAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public DeviceAuthenticationException(Throwable cause) {
        super(cause);
    }
}
