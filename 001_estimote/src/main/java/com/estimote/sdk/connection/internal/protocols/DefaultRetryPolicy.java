/*
 * Decides whether a failed device operation should be retried, allowing at most two retries per
 * instance for retryable errors, and supplies a fixed timeout and delay.
 */
package com.estimote.sdk.connection.internal.protocols;

import com.estimote.sdk.connection.exceptions.BluetoothException;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.exceptions.OperationException;
import com.estimote.sdk.connection.internal.bluerock.GattError;
import com.estimote.sdk.connection.internal.protocols.packet.PacketError;
import com.estimote.sdk.connection.internal.protocols.packet.PacketException;

public class DefaultRetryPolicy implements RetryPolicy {

    private int tryCount = 3;
    private final long timeout = 8000;
    private final long delay = 500;

    /**
     * Rethrows the reason so it can branch on its type. tryCount drops on every call, even for
     * errors that are never retried, so three retryable failures give true, true, false. A
     * wrong-register packet error, a GATT disconnect or any OperationException returns false at
     * once; other packet and Bluetooth errors fall through to the count check.
     */
    @Override
    public boolean shouldTryAgain(DeviceConnectionException releason) {
        tryCount--;
        try {
            throw releason;
        } catch (PacketException e) {
            if (e.getError() == PacketError.WRONG_REGISTER) {
                return false;
            }
        } catch (BluetoothException e) {
            if (e.getGattError() == GattError.DISCONNECTED) {
                return false;
            }
        } catch (OperationException e) {
            return false;
        } catch (Exception e) {
            return tryCount > 0;
        }
        return tryCount > 0;
    }

    @Override
    public long getTimeoutMs() {
        return timeout;
    }

    @Override
    public long getDelayMs() {
        return delay;
    }
}
