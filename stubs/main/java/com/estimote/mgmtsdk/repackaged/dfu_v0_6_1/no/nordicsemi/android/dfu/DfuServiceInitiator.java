// Stand-in for the DFU (device firmware update) library fork the SDK bundled, which no registry
// serves: only the members the SDK calls, written from their call sites (see DfuBaseService).
package com.estimote.mgmtsdk.repackaged.dfu_v0_6_1.no.nordicsemi.android.dfu;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

/**
 * Starts a firmware upload of one zip to the device at one address; the service reports through
 * the given ResultReceiver.
 */
public class DfuServiceInitiator {

    private final String deviceAddress;
    private String zipPath;

    public DfuServiceInitiator(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public DfuServiceInitiator setZip(String path) {
        this.zipPath = path;
        return this;
    }

    public void start(Context context, Class<? extends DfuBaseService> service, ResultReceiver resultReceiver) {
        Intent intent = new Intent(context, service)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, deviceAddress)
                .putExtra(DfuBaseService.EXTRA_FILE_PATH, zipPath)
                .putExtra(DfuBaseService.EXTRA_RESULT_RECEIVER, resultReceiver);
        context.startService(intent);
    }
}
