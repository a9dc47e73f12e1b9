package com.estimote.sdk.connection.internal.protocols;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;

/**
 * Fans one parent WriteCallback out over a fixed number of writes.
 */
public class CompoundWriteCallback implements Protocol.WriteCallback {

    private boolean failed = false;
    private int counter;
    private Protocol.WriteCallback parentCallback;

    /**
     * Creates a callback that waits for multiple operations to complete.
     * onSuccess callback will be executed when all operations finish.
     * onFailure callback will be executed on first error
     * @param operationsCount number of successful operations
     * @param parentCallback the parent callback to forward events to
     */
    public CompoundWriteCallback(int operationsCount, Protocol.WriteCallback parentCallback) {
        this.counter = operationsCount;
        this.parentCallback = parentCallback;
    }

    @Override
    public void onSuccess() {
        // Counts down on every result, so a success arriving after a failure never reaches zero
        // with failed false and no late onSuccess fires.
        counter--;
        if(counter == 0 && !failed)
            parentCallback.onSuccess();
    }

    @Override
    public void onFailure(DeviceConnectionException exception) {
        counter--;
        // Only the first failure is forwarded; later failures just count down.
        if(!failed) {
            failed = true;
            parentCallback.onFailure(exception);
        }
    }
}
