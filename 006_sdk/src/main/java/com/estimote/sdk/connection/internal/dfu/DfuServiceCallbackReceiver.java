/*
 * Relays status results from the DFU service to a Callback, turning integer result codes into
 * finish, error and progress calls on the thread of the Handler passed in.
 */
package com.estimote.sdk.connection.internal.dfu;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * ResultReceiver used for receiving DFU Service status
 */
@SuppressLint("ParcelCreator")
public class DfuServiceCallbackReceiver extends ResultReceiver {

    private Callback callback;

    public DfuServiceCallbackReceiver(Handler handler, Callback callback) {
        super(handler);
        this.callback = callback;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);

        // Codes other than 1, -1 and 0 are ignored; for -1 the message carries only the numeric
        // error type read from the extras.
        switch (resultCode) {
            case 1:
                // Completed
                callback.onFinished();
                break;
            case -1:
                // Error
                //TODO return more readable error reason
                callback.onError("Error code: " + resultData.getInt("com.estimote.sdk.repackaged.dfu_v0_6_1.no.nordicsemi.android.dfu.extra.EXTRA_ERROR_TYPE"));
                break;
            case 0:
                // Progress
                callback.onProgress(resultData.getInt("com.estimote.sdk.repackaged.dfu_v0_6_1.no.nordicsemi.android.dfu.extra.EXTRA_DATA"));
                break;
            default:
                //DO NOTHING
                break;
        }
    }

    public interface Callback {
        void onError(String msg);
        /**
         * Receives the percentage exactly as the service sent it, unscaled.
         */
        void onProgress( int progress );
        void onFinished();
    }
}
