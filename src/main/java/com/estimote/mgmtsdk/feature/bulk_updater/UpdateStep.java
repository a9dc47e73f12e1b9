/*
 * One asynchronous stage of a device update. execute works on the shared connection and must end
 * by calling one of the callback methods, since the executor only advances or retries from those.
 */
package com.estimote.mgmtsdk.feature.bulk_updater;

import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.api.DeviceConnection;

interface UpdateStep {

    void execute(DeviceConnection connection, Callback callback);
    
    interface Callback {
        void onSuccess();
        void onFailure(DeviceConnectionException exception);
    }
}
