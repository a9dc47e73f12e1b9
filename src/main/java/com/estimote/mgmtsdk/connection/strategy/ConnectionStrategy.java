package com.estimote.mgmtsdk.connection.strategy;

import com.estimote.coresdk.connection.bluerock.BlueRock;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.protocol.ProtocolSelector;

/**
 * Describe device connection establishing strategy.
 */
public interface ConnectionStrategy {

    /**
     * Connection callbacks.
     */
    interface ConnectionCallback {

        /**
         * Invoked when connection is established and synchronization process
         * finished successfully.
         */
        void onConnectingCompleted();

        /**
         * Invoked once Bluetooth underlying connection is established.
         *
         * @param blueRock Connected BlueRock facade.
         * @param protocolBundle Detected device hardware information.
         */
        void onBluetoothConnected(BlueRock blueRock, ProtocolSelector.ProtocolBundle protocolBundle);

        /**
         * Notifies about error during connection establishing.
         *
         * @param ex Exception that informs about error details.
         */
        void onError(DeviceConnectionException ex);

        /**
         * Invoked when a connection with a target device has been closed.
         */
        void onDisconnected();
    }

    /**
     * Initiates device connection and starts device synchronisation.
     */
    void connect();

    /**
     * Register connection callbacks.
     *
     * @param connectionCallback Callback to be registered.
     */
    void registerCallback(ConnectionCallback connectionCallback);
}
