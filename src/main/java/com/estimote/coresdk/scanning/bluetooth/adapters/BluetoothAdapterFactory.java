package com.estimote.coresdk.scanning.bluetooth.adapters;

import android.content.Context;
import android.os.Build;

import com.estimote.coresdk.common.config.Flags;
import com.estimote.coresdk.scanning.scheduling.BluetoothScanScheduler;

/**
 * Based on the android version provides a bluetooth scan adapter
 * used to obtain scans from the system.
 *
 * More info about the api at:
 * https://source.android.com/devices/bluetooth/ble_advertising
 *
 * And detailed version history:
 * https://android.googlesource.com/platform/frameworks/base/+/master/core/java/android/bluetooth/le/ScanSettings.java
 */
public class BluetoothAdapterFactory {

    /**
     * Picks the newest scanning API the given SDK level allows; when the FORCE_OLD_SCANNING_API
     * flag is set, every version falls back to the JellyBean adapter.
     */
    public BluetoothScannerAdapter getAdapterForAndroidVersion(int sdkVersion, Context context,
                                                               BluetoothScanScheduler.ScannerCallback scannerCallback) {
        if (sdkVersion >= Build.VERSION_CODES.N && !Flags.FORCE_OLD_SCANNING_API.isSet(context)) {
            // The application context is passed so the adapter does not hold on to a shorter-lived
            // context such as an activity.
            return new NougatBluetoothAdapter(context.getApplicationContext(), scannerCallback);
        } else if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP &&
                !Flags.FORCE_OLD_SCANNING_API.isSet(context)) {
            return new LollipopBluetoothAdapter(context.getApplicationContext(), scannerCallback);
        } else {
            return new JellyBeanBluetoothAdapter(context, scannerCallback);
        }
    }
}
