/*
 * Signals a device-level failure as an unchecked exception that carries a numeric error code. The
 * four negative constants are the codes this class defines, and every constructor stores the given
 * code in the public field.
 */
package com.estimote.sdk.exception;

public class EstimoteDeviceException extends EstimoteException {
  public static final int ERROR_CODE_BEACON_NOT_AUTHORIZED = -1;
  public static final int ERROR_CODE_BEACON_CONNECTION_FAILED = -2;
  public static final int ERROR_CODE_SERVER_GENERIC = -3;
  public static final int ERROR_CODE_INVALID_VALUE = -4;

  public final int errorCode;

  public EstimoteDeviceException(int errorCode) {
    this.errorCode = errorCode;
  }

  public EstimoteDeviceException(int errorCode, String detailMessage) {
    super(detailMessage);
    this.errorCode = errorCode;
  }

  public EstimoteDeviceException(int errorCode, String detailMessage, Exception cause) {
    super(detailMessage, cause);
    this.errorCode = errorCode;
  }

  /**
   * Without a message, one is built from the code, so a code of -2 gives "Error code -2".
   */
  public EstimoteDeviceException(int errorCode, Exception cause) {
    super(String.format("Error code %d", errorCode), cause);
    this.errorCode = errorCode;
  }
}
