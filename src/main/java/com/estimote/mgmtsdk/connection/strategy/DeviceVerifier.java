/*
 * Looks up a device through InternalEstimoteCloud before connecting and reports it as a cloud
 * Device model. Nearables are fetched by hex id through the nearable details call and converted by
 * NearableToDeviceAdapter; every other type uses the device settings call. Failures reach the
 * caller's callback unchanged.
 */
package com.estimote.mgmtsdk.connection.strategy;

import com.estimote.coresdk.cloud.api.CloudCallback;
import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.cloud.model.Device;
import com.estimote.coresdk.cloud.model.NearableInfo;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.recognition.packets.DeviceType;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.mgmtsdk.connection.protocol.nearables.NearableToDeviceAdapter;

class DeviceVerifier {

    public void verify(DeviceType type, DeviceId id, CloudCallback<Device> callback) {
        // Switching on a null type throws NullPointerException, so type must be set.
        switch (type) {
            case NEARABLE:
                verifyNearable(id, callback);
                break;
            default:
                verifyBeacon(id, callback);
        }
    }

    private void verifyBeacon(DeviceId id, final CloudCallback<Device> callback) {
        InternalEstimoteCloud.getInstance().getDeviceSettings(id, new CloudCallback<Device>() {
            @Override
            public void success(Device device) {
                callback.success(device);
            }

            @Override
            public void failure(EstimoteCloudException e) {
                callback.failure(e);
            }
        });
    }

    private void verifyNearable(DeviceId id, final CloudCallback<Device> callback) {
        // The nearable lookup takes the id as a hex string, and its NearableInfo result is
        // converted so callers always get a Device.
        InternalEstimoteCloud.getInstance().fetchNearableDetails(id.toHexString(), new CloudCallback<NearableInfo>() {
            @Override
            public void success(NearableInfo nearableInfo) {
                callback.success(NearableToDeviceAdapter.toDevice(nearableInfo));
            }

            @Override
            public void failure(EstimoteCloudException e) {
                callback.failure(e);
            }
        });
    }
}
