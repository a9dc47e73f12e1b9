/*
 * Lets a property supply its own write logic for a value of type T over the internal connection,
 * reporting only success or failure.
 */
package com.estimote.mgmtsdk.connection.protocol;

import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternal;
import com.estimote.mgmtsdk.feature.settings.mapping.PropertyDescriptor;

public interface CustomWriteHandler<T> {

  void write(DeviceConnectionInternal connection, PropertyDescriptor<T> desc, T value,
      CustomWriteHandlerCallback callback);

  interface CustomWriteHandlerCallback {
    void onSuccess();

    void onFailure(DeviceConnectionException exception);
  }
}
