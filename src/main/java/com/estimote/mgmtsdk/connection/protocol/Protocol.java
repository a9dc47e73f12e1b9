/*
 * Reads and writes device properties keyed by PropertyId, acting through a BlueRock link.
 * processServices is given the discovered GATT services and returns a boolean, and isAvailable
 * reports whether an id is supported. Reads and listeners deliver raw bytes, and writes report
 * only success; failures come back as DeviceConnectionException through the nested callbacks.
 */
package com.estimote.mgmtsdk.connection.protocol;

import android.bluetooth.BluetoothGattService;

import com.estimote.coresdk.connection.bluerock.BlueRock;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.feature.settings.mapping.PropertyId;

import java.util.List;

public interface Protocol<T> {

  boolean processServices(BlueRock blueRock, List<BluetoothGattService> services);

  void onDisconnected(BlueRock blueRock);

  boolean isAvailable(PropertyId<T> id);

  void writeProperty(BlueRock blueRock, PropertyId<T> id, byte[] value, WriteCallback callback);

  void readProperty(BlueRock blueRock, PropertyId<T> id, ReadCallback callback);

  void setPropertyListener(BlueRock blueRock, PropertyId<T> propertyId, ReadCallback callback);

  void removePropertyListener(BlueRock blueRock, PropertyId<T> propertyId);

  interface WriteCallback {

    void onSuccess();

    void onFailure(DeviceConnectionException exception);
  }

  interface ReadCallback {

    void onSuccess(byte[] value);

    void onFailure(DeviceConnectionException exception);
  }
}
