/*
 * Lets a property supply its own read logic over the internal connection, delivering a value of
 * type T to the callback.
 */
package com.estimote.mgmtsdk.connection.protocol;

import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternal;
import com.estimote.mgmtsdk.feature.settings.SettingCallback;
import com.estimote.mgmtsdk.feature.settings.mapping.PropertyDescriptor;

public interface CustomReadHandler<T> {

  public void read(DeviceConnectionInternal connection, PropertyDescriptor<T> desc,
      SettingCallback<T> callback);

}
