/*
 * Turns the numeric results sent by the DFU service into calls on a Callback. As a ResultReceiver
 * built with a Handler, onReceiveResult runs on that Handler's thread.
 */
package com.estimote.mgmtsdk.feature.fu.dfu;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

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
        // Code 0 carries a progress int, -1 an error type int that becomes the message, 1 means
        // finished and 2 means authentication is needed; any other code is ignored.
        switch (resultCode) {
            case 0:
                int progress = resultData.getInt("com.estimote.sdk.repackaged.dfu_v0_6_1.no.nordicsemi.android.dfu.extra.EXTRA_DATA");
                callback.onProgress(progress);
                break;
            case -1:
                int errorCode = resultData.getInt("com.estimote.sdk.repackaged.dfu_v0_6_1.no.nordicsemi.android.dfu.extra.EXTRA_ERROR_TYPE");
                callback.onError("Error code: " + errorCode);
                break;
            case 1:
                callback.onFinished();
                break;
            case 2:
                callback.onAuthNeeded();
                break;
        }
    }

    public interface Callback {
        void onError(String msg);

        void onProgress(int progress);

        void onFinished();

        void onAuthNeeded();

    }
}
