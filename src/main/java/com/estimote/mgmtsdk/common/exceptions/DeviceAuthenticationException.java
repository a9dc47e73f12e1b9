/*
 * Subtype of the connection exception. fromCloudException in DeviceConnectionException creates it
 * for a 401 cloud reply; every constructor passes straight to the parent.
 */
package com.estimote.mgmtsdk.common.exceptions;

/**
 * Indicates attempt to access cloud API in unauthenticated state.
 */
public class DeviceAuthenticationException extends DeviceConnectionException {

    public DeviceAuthenticationException() {
    }


    public DeviceAuthenticationException(String detailMessage) {
        super(detailMessage);
    }


    public DeviceAuthenticationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }


    public DeviceAuthenticationException(Throwable throwable) {
        super(throwable);
    }
}
