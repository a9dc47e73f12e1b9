// Stand-in for the DFU (device firmware update) library fork the SDK bundled, which no registry
// serves: only the members the SDK calls, written from their call sites. The real service sends
// the image to the device's bootloader over Bluetooth; this one reads the image from the zip and
// reports its progress, and talks to no device.
package com.estimote.mgmtsdk.repackaged.dfu_v0_6_1.no.nordicsemi.android.dfu;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Uploads the firmware image of a zip (its .bin and .hex entries). Results go to the
 * ResultReceiver of the start intent: RESULT_PROGRESS with the percentage under EXTRA_DATA,
 * RESULT_ERROR with EXTRA_ERROR_TYPE, or RESULT_COMPLETED. The extra keys are the ones the SDK's
 * receiver reads.
 */
public class DfuBaseService extends IntentService {

    public static final String EXTRA_DEVICE_ADDRESS = "com.estimote.sdk.repackaged.dfu_v0_6_1.no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS";
    public static final String EXTRA_FILE_PATH = "com.estimote.sdk.repackaged.dfu_v0_6_1.no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH";
    public static final String EXTRA_RESULT_RECEIVER = "com.estimote.sdk.repackaged.dfu_v0_6_1.no.nordicsemi.android.dfu.extra.EXTRA_RESULT_RECEIVER";
    public static final String EXTRA_DATA = "com.estimote.sdk.repackaged.dfu_v0_6_1.no.nordicsemi.android.dfu.extra.EXTRA_DATA";
    public static final String EXTRA_ERROR_TYPE = "com.estimote.sdk.repackaged.dfu_v0_6_1.no.nordicsemi.android.dfu.extra.EXTRA_ERROR_TYPE";

    public static final int RESULT_PROGRESS = 0;
    public static final int RESULT_ERROR = -1;
    public static final int RESULT_COMPLETED = 1;

    /** The zip is missing or can't be read. */
    public static final int ERROR_FILE_IO = 1;
    /** The zip holds no firmware image. */
    public static final int ERROR_FILE_INVALID = 2;

    private static final int CHUNK = 20;

    public DfuBaseService() {
        super("DfuBaseService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
        String path = intent.getStringExtra(EXTRA_FILE_PATH);
        try (ZipFile zip = new ZipFile(path)) {
            long total = 0;
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                total += isImage(entry) ? entry.getSize() : 0;
            }
            if (total <= 0) {
                send(receiver, RESULT_ERROR, EXTRA_ERROR_TYPE, ERROR_FILE_INVALID);
                return;
            }
            long sent = 0;
            int reported = -1;
            byte[] buffer = new byte[CHUNK];
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                if (!isImage(entry)) {
                    continue;
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        sent += n;
                        int percent = (int) (sent * 100 / total);
                        if (percent != reported) {
                            reported = percent;
                            send(receiver, RESULT_PROGRESS, EXTRA_DATA, percent);
                        }
                    }
                }
            }
            send(receiver, RESULT_COMPLETED, null, 0);
        } catch (IOException | RuntimeException e) {
            send(receiver, RESULT_ERROR, EXTRA_ERROR_TYPE, ERROR_FILE_IO);
        }
    }

    private static boolean isImage(ZipEntry entry) {
        String name = entry.getName().toLowerCase();
        return !entry.isDirectory() && (name.endsWith(".bin") || name.endsWith(".hex"));
    }

    private static void send(ResultReceiver receiver, int resultCode, String key, int value) {
        Bundle data = new Bundle();
        if (key != null) {
            data.putInt(key, value);
        }
        receiver.send(resultCode, data);
    }
}
