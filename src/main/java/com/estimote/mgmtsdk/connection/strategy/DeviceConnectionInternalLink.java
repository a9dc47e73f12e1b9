/*
 * Gives one client a detachable view of a shared DeviceConnectionInternal: the constructor
 * announces the link through linkAdded, and detach removes it through linkRemoved and drops the
 * reference. Connection events and setting results are reposted through a Handler bound to the
 * thread that created the link. A link keeps at most one registered connection callback; setting a
 * new one first removes the previous wrapper. After detach, wrapped setting callbacks discard
 * their results and isAttached returns false.
 */
package com.estimote.mgmtsdk.connection.strategy;

import android.os.Handler;

import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.api.DeviceConnectionCallback;
import com.estimote.mgmtsdk.feature.settings.SettingCallback;

/**
 * This class is a wrapper on {@link DeviceConnectionInternal} to make it easier to control
 * the flow of events inside DeviceConnectionInternal - e.g. to remove received callbacks on
 * closed connection.
 */
public class DeviceConnectionInternalLink {


    /**
     * Bound to the Looper of the thread that built the link, which must have one.
     */
    private Handler handler;
    private DeviceConnectionInternal deviceConnectionInternal;

    /**
     * The wrapper actually registered with the internal connection, kept so the same object can be
     * removed on replacement or detach.
     */
    private DeviceConnectionCallback deviceConnectionCallback;

    public DeviceConnectionInternalLink(DeviceConnectionInternal deviceConnectionInternal) {
        this.deviceConnectionInternal = deviceConnectionInternal;
        handler = new Handler();
        deviceConnectionInternal.linkAdded();
    }

    /**
     * Returns null once detach has run.
     */
    public DeviceConnectionInternal get() {
        return deviceConnectionInternal;
    }

    /**
     * Set an event listener, replacing the one set before.
     * The listener is removed when this link is detached.
     *
     * @param callback DeviceConnectionCallback for receiving events
     */
    public DeviceConnectionCallback setDeviceConnectionCallback(DeviceConnectionCallback callback) {

        // Removes the stored wrapper, not the caller's raw callback, because only the wrapper was
        // ever added.
        if(deviceConnectionCallback != null)
            deviceConnectionInternal.removeDeviceConnectionCallback(deviceConnectionCallback);

        deviceConnectionCallback = wrap(callback);
        deviceConnectionInternal.addDeviceConnectionCallback(deviceConnectionCallback);
        // Callers get the wrapper, which is the object registered with the internal connection.
        return deviceConnectionCallback;
    }


    /**
     * These wrappers do not check attachment; they stop receiving events only because detach
     * unregisters them.
     */
    private DeviceConnectionCallback wrap(final DeviceConnectionCallback callback) {
        return new DeviceConnectionCallback() {
            @Override
            public void onConnected() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onConnected();
                    }
                });
            }

            @Override
            public void onDisconnected() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDisconnected();
                    }
                });
            }

            @Override
            public void onConnectionFailed(final DeviceConnectionException exception) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onConnectionFailed(exception);
                    }
                });
            }
        };
    }

    public <T> SettingCallback wrap(final SettingCallback<T> callback) {
        return new SettingCallback<T>() {
            @Override
            public void onSuccess(final T value) {
                // Attachment is tested when the result arrives, not when the posted runnable runs,
                // so a result that arrives just before detach is still delivered afterwards.
                if(deviceConnectionInternal == null)
                    return;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(value);
                    }
                });
            }

            @Override
            public void onFailure(final DeviceConnectionException exception) {
                if(deviceConnectionInternal == null)
                    return;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(exception);
                    }
                });
            }
        };
    }


    /**
     * Meant to be called once: it nulls the internal connection, so later calls to get return null
     * and isAttached returns false.
     */
    public void detach() {
        if (deviceConnectionCallback != null) {
            deviceConnectionInternal.removeDeviceConnectionCallback(deviceConnectionCallback);
        }
        deviceConnectionInternal.linkRemoved();
        deviceConnectionInternal = null;
    }

    public boolean isAttached() {
        return deviceConnectionInternal != null;
    }
}
