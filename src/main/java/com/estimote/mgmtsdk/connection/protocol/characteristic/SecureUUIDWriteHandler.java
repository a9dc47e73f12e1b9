/*
 * Turns secure UUID on or off in two stages: first the choice is recorded in the cloud, then the
 * beacon is configured over the connection. Enabling needs the real ID that comes back from the
 * cloud. That ID is written to the beacon, and only then does enableAdvertising read the service
 * configuration characteristic, set the security flag and write it back. Disabling skips the real
 * ID and only rewrites the flag. If the real-ID write fails, security is switched off again in the
 * cloud before the failure is reported.
 */
package com.estimote.mgmtsdk.connection.protocol.characteristic;

import com.estimote.coresdk.cloud.api.CloudCallback;
import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.cloud.model.BeaconSecurity;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.protocol.CustomWriteHandler;
import com.estimote.mgmtsdk.connection.protocol.Protocol;
import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternal;
import com.estimote.mgmtsdk.feature.settings.mapping.BeaconPropertyConverters;
import com.estimote.mgmtsdk.feature.settings.mapping.PropertyDescriptor;
import com.estimote.mgmtsdk.feature.settings.mapping.PropertyId;

 class SecureUUIDWriteHandler implements CustomWriteHandler<Boolean> {

  @Override
  public void write(final DeviceConnectionInternal connection, PropertyDescriptor<Boolean> propertyDescriptor,
                    final Boolean value, final CustomWriteHandlerCallback callback) {

    final InternalEstimoteCloud internalEstimoteCloud = InternalEstimoteCloud.getInstance();
    // The cloud update runs before any device access, so if the cloud rejects the change the
    // beacon is never touched.
    internalEstimoteCloud.setBeaconSecurity(connection.getDevice().macAddress, value, new CloudCallback<BeaconSecurity>() {
      @Override
      public void success(BeaconSecurity beaconSecurity) {

        if(value) {
          // turning secure UUID on
          // 1. validate beacon security first
          if(beaconSecurity.realId == null || beaconSecurity.realId == 0) {
            callback.onFailure(new DeviceConnectionException("Missing real ID from Cloud"));
            return;
          }

          // 2. write real id to beacon
          connection.writeProperty(new PropertyId<>(EstimoteUuid.REAL_ID), BeaconPropertyConverters.REAL_ID_CONVERTER.toBytes(null, beaconSecurity.realId), new Protocol.WriteCallback() {
            @Override
            public void onSuccess() {
              // 3. if successful, enable advertising with signature
              enableAdvertising(connection, value, callback);
            }

            @Override
            public void onFailure(final DeviceConnectionException exception) {
              // if something went wrong - turn off security
              internalEstimoteCloud.setBeaconSecurity(connection.getDevice().macAddress, false, new CloudCallback<BeaconSecurity>() {
                @Override
                public void success(BeaconSecurity beaconSecurity) {
                  // The write exception is reported, not the cloud result. The rollback only keeps
                  // the cloud from showing security as on while the beacon lacks its real ID.
                  callback.onFailure(exception);
                }

                @Override
                public void failure(EstimoteCloudException serverException) {
                  // ignore error
                  callback.onFailure(exception);
                }
              });

            }
          });

        } else {
          // turning secure UUID off: enable adv without signature
          enableAdvertising(connection, false, callback);
        }
      }

      @Override
      public void failure(EstimoteCloudException serverException) {
        // The cloud error is wrapped, so callers receive a DeviceConnectionException whichever
        // stage fails.
        callback.onFailure(new DeviceConnectionException(serverException));

      }
    });
  }

  /**
   * Package-private, and shared by both the enable and the disable branch. This is a
   * read-modify-write: the current bytes of the service configuration are passed to the converter
   * together with the flag. The new value is then built on top of what the beacon already holds
   * rather than from nothing.
   */
  void enableAdvertising(final DeviceConnectionInternal connection, final boolean value, final CustomWriteHandlerCallback callback) {

    connection.readProperty(new PropertyId<>(EstimoteUuid.SERVICE_CONFIGURATION_CHAR), new Protocol.ReadCallback() {
      @Override
      public void onSuccess(byte[] rawValue) {

        // If this step is skipped after the read, the other configuration bytes on the device
        // could be overwritten with values the beacon does not currently hold.
        byte[] newValue = BeaconPropertyConverters.SECURITY_ENABLED_CONVERTER.toBytes(rawValue, value);
        connection.writeProperty(new PropertyId<>(EstimoteUuid.SERVICE_CONFIGURATION_CHAR), newValue, new Protocol.WriteCallback() {
          @Override
          public void onSuccess() {
            callback.onSuccess();
          }

          @Override
          public void onFailure(DeviceConnectionException exception) {
            callback.onFailure(exception);
          }
        });

      }

      @Override
      public void onFailure(DeviceConnectionException exception) {
        callback.onFailure(exception);
      }
    });
  }
}
