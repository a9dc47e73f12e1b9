/*
 * Base unchecked exception of the SDK; its three constructors mirror RuntimeException's: no
 * message, a message, or a message with a cause.
 */
package com.estimote.coresdk.common.exception;

/**
 * Estimote SDK intentionally uses only runtime exceptions.
 */
public class EstimoteException extends RuntimeException {
  public EstimoteException(){}

  public EstimoteException(String detailMessage) {
    super(detailMessage);
  }

  public EstimoteException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }
}
