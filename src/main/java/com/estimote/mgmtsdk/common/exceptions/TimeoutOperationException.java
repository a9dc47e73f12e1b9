/*
 * Marker subtype with no message, recognized by its type alone.
 */
package com.estimote.mgmtsdk.common.exceptions;

public class TimeoutOperationException extends DeviceConnectionException {
}
