/*
 * Joins a fixed number of writes into one parent callback. Success reaches the parent only after
 * counter successes with no failure, while the first failure is passed on at once and later
 * results are ignored.
 */
package com.estimote.mgmtsdk.connection.protocol;

import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;

public class CompoundWriteCallback implements Protocol.WriteCallback {

  private Protocol.WriteCallback parentCallback;
  private int counter;
  private boolean failed = false;

  public CompoundWriteCallback(int counter, Protocol.WriteCallback parentCallback) {
    this.counter = counter;
    this.parentCallback = parentCallback;
  }

  /**
   * With counter 3, the third onSuccess brings it to 0 and notifies the parent. A counter of 0
   * goes negative on the first call and never notifies.
   */
  @Override public void onSuccess() {
    this.counter--;
    if (this.counter == 0 && !failed) {
      parentCallback.onSuccess();
    }
  }

  @Override public void onFailure(DeviceConnectionException exception) {
    this.counter--;
    if (!failed) {
      failed = true;
      parentCallback.onFailure(exception);
    }
  }
}
