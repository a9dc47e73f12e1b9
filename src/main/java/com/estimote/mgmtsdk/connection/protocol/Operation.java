/*
 * A unit of work run against a Protocol that reports its end through Notification and supplies its
 * own RetryPolicy.
 */
package com.estimote.mgmtsdk.connection.protocol;

import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;

public interface Operation {

  void execute(Protocol protocol, Notification notification);

  void onFailure(DeviceConnectionException e);

  RetryPolicy getRetryPolicy();

  interface Notification {

    void done();

    void failed(DeviceConnectionException e);
  }
}
