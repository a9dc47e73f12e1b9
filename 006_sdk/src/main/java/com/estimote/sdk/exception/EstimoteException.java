/*
 * Unchecked base for the SDK's exceptions, so callers need not declare or catch them.
 */
package com.estimote.sdk.exception;

public class EstimoteException extends RuntimeException {

  public EstimoteException() {
  }

  public EstimoteException(String detailMessage) {
    super(detailMessage);
  }

  public EstimoteException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }
}
