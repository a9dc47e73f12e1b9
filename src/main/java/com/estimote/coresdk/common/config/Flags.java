package com.estimote.coresdk.common.config;

import android.content.Context;

import com.estimote.coresdk.cloud.internal.ApiUtils;

/**
 * Switches for troubleshooting and testing. A flag is set when the SDK's own SharedPreferences
 * (ApiUtils.getSharedPreferences) hold {@code true} under the flag's name, e.g.
 * {@code putBoolean("DISABLE_BT_RECOVERY", true)}; every flag is off by default.
 */
public enum Flags {
    /** Scan with the pre-Lollipop API on every Android version. */
    FORCE_OLD_SCANNING_API,
    /** Never set hardware scan filters. */
    DISABLE_HARDWARE_FILTERING,
    /** Never use offloaded batch scanning. */
    DISABLE_BATCH_SCANNING,
    /** Report GATT error 133 at once instead of recovering through a Bluetooth discovery cycle. */
    DISABLE_BT_RECOVERY,
    /** Offer the cloud's firmware even when the device reports it is up to date. */
    ENABLE_FIRMWARE_OVERRIDE,
    /** Download firmware again instead of using a cached file. */
    DISABLE_FIRMWARE_CACHING;

    /**
     * Reads the preferences on every call, so a changed flag applies without a restart; the key is
     * name(), so renaming a constant orphans its stored value.
     */
    public boolean isSet(Context context) {
        return ApiUtils.getSharedPreferences(context).getBoolean(name(), false);
    }
}
