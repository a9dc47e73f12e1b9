/*
 * Decides whether a failed operation is retried, with a fixed 8 s timeout and 500 ms delay. Errors
 * that a retry cannot help end retrying at once: a wrong-register packet error, a GATT disconnect,
 * or any OperationException. Every other error, including a null one, retries until the count runs
 * out.
 */
package com.estimote.mgmtsdk.connection.protocol;

import com.estimote.coresdk.connection.gatt.GattError;
import com.estimote.mgmtsdk.common.exceptions.BluetoothException;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.common.exceptions.OperationException;
import com.estimote.mgmtsdk.connection.protocol.packet.PacketError;
import com.estimote.mgmtsdk.connection.protocol.packet.PacketException;

public class DefaultRetryPolicy implements RetryPolicy {

  private static final long MAX_TIMEOUT_MS = 8 * 1000;
  private static final long MAX_DELAY_MS = 500;

  /**
   * With the default of 3 and one call per failure, calls return true, true, then false, giving
   * three attempts in all.
   */
  private int tryCount = 3;

  public DefaultRetryPolicy() {
  }

  public DefaultRetryPolicy(int tryCount) {
    this.tryCount = tryCount;
  }

  /**
   * The count drops on every call, even when the exception ends retrying early.
   */
  @Override public boolean shouldTryAgain(DeviceConnectionException e) {
    tryCount--;
    if (e != null) {
      // Rethrow to dispatch on the exception type.
      try {
        // Rethrowing lets the catch clauses pick the branch by exception type.
        throw e;
      } catch (PacketException packetException) {
        // A PacketException with any other error falls through to the count check below.
        if (packetException.getError() == PacketError.WRONG_REGISTER) {
          return false;
        }
      } catch (BluetoothException bluetoothException) {
        if (bluetoothException.getGattError() == GattError.DISCONNECTED) {
          return false;
        }
      } catch (OperationException operationException) {
        return false;
      } catch (Exception ex) {
        // Exceptions of any other type get the same count-based answer as the fall-through path.
        return tryCount > 0;
      }
    }

    return tryCount > 0;
  }

  @Override public long getTimeoutMs() {
    return MAX_TIMEOUT_MS;
  }

  @Override public long getDelayMs() {
    return MAX_DELAY_MS;
  }
}
