/*
 * Holds the app's beacon scanning configuration, read from stored preferences with resource and
 * built-in defaults. fromResource builds the usual instance. The Builder starts from a copy of an
 * existing instance and can change only enable, keeping every other value. All values except
 * enable are final, and the getters expose them unchanged.
 */
package com.evvonia.messangi.android.sdk.beacons;

import android.content.Context;
import android.content.res.Resources;

import com.evvonia.messangi.android.sdk.Preferences;
import com.evvonia.messangi.android.sdk.R;

/**
 * Beacon scanning settings. Values that BeaconController saved under the Preferences.BEACON_* keys
 * win; otherwise R.bool.beacons_allowed decides enable and the rest take the beacon library's usual
 * values (periods in milliseconds).
 */
public class BeaconOptions {

    /**
     * This field is not final so that the Builder can change it on its private copy. Nothing else
     * writes it.
     */
    private boolean enable;
    private final boolean usePowerSaver;
    private final boolean disableAndroidLScanning;
    private final boolean trackingCache;
    private final boolean statePersistence;
    /**
     * Defaults to 10000, that is 10 s.
     */
    private final long exitPeriod;
    private final boolean disableAutoBackground;
    private final boolean forceBackground;
    /**
     * The defaults give a 1100 ms scan with no gap in the foreground. In the background they give
     * a 10000 ms scan followed by a 300000 ms pause, so one background cycle lasts 310 s.
     */
    private final long foregroundScanPeriod;
    private final long foregroundBetweenScanPeriod;
    private final long backgroundScanPeriod;
    private final long backgroundBetweenScanPeriod;

    private BeaconOptions(boolean enable, boolean usePowerSaver, boolean disableAndroidLScanning, boolean trackingCache,
                          boolean statePersistence, long exitPeriod, boolean disableAutoBackground, boolean forceBackground,
                          long foregroundScanPeriod, long foregroundBetweenScanPeriod, long backgroundScanPeriod,
                          long backgroundBetweenScanPeriod) {
        this.enable = enable;
        this.usePowerSaver = usePowerSaver;
        this.disableAndroidLScanning = disableAndroidLScanning;
        this.trackingCache = trackingCache;
        this.statePersistence = statePersistence;
        this.exitPeriod = exitPeriod;
        this.disableAutoBackground = disableAutoBackground;
        this.forceBackground = forceBackground;
        this.foregroundScanPeriod = foregroundScanPeriod;
        this.foregroundBetweenScanPeriod = foregroundBetweenScanPeriod;
        this.backgroundScanPeriod = backgroundScanPeriod;
        this.backgroundBetweenScanPeriod = backgroundBetweenScanPeriod;
    }

    public static BeaconOptions fromResource(Context context) {
        Resources res = context.getResources();
        Preferences p = Preferences.getInstance(context);
        // Each value comes from Preferences when one is stored there, and otherwise from the
        // second argument. Only enable's fallback comes from a resource, so it can be set per
        // build while the other fallbacks are fixed here.
        return new BeaconOptions(
                p.getBoolean(Preferences.BEACON_ENABLE, res.getBoolean(R.bool.beacons_allowed)),
                p.getBoolean(Preferences.BEACON_USE_POWER_SAVER, false),
                p.getBoolean(Preferences.BEACON_DISABLE_ANDROID_L_SCANNING, false),
                p.getBoolean(Preferences.BEACON_TRACKING_CACHE, true),
                p.getBoolean(Preferences.BEACON_STATE_PERSISTENCE, true),
                p.getLong(Preferences.BEACON_EXIT_PERIOD, 10000L),
                p.getBoolean(Preferences.BEACON_DISABLE_AUTO_BACKGROUND, false),
                p.getBoolean(Preferences.BEACON_FORCE_IN_BACKGROUND, false),
                p.getLong(Preferences.BEACON_FOREGROUND_SCAN_PERIOD, 1100L),
                p.getLong(Preferences.BEACON_FOREGROUND_BETWEEN_SCAN_PERIOD, 0L),
                p.getLong(Preferences.BEACON_BACKGROUND_SCAN_PERIOD, 10000L),
                p.getLong(Preferences.BEACON_BACKGROUND_BETWEEN_SCAN_PERIOD, 300000L));
    }

    /** Copies every field of the given options. */
    public static Builder newBuilder(BeaconOptions copy) {
        // The Builder makes its own copy at once, so changes made through it never touch the
        // options passed in.
        return new Builder(copy);
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isBeaconUsePowerSaver() {
        return usePowerSaver;
    }

    public boolean isBeaconDisableAndroidLScanning() {
        return disableAndroidLScanning;
    }

    public boolean isBeaconTrackingCache() {
        return trackingCache;
    }

    public boolean isBeaconStatePersistence() {
        return statePersistence;
    }

    public long getBeaconExitPeriod() {
        return exitPeriod;
    }

    public boolean isBeaconDisableAutoBackground() {
        return disableAutoBackground;
    }

    public boolean isBeaconForceBackground() {
        return forceBackground;
    }

    public long getBeaconForegroundScanPeriod() {
        return foregroundScanPeriod;
    }

    public long getBeaconForegroundBetweenScanPeriod() {
        return foregroundBetweenScanPeriod;
    }

    public long getBeaconBackgroundScanPeriod() {
        return backgroundScanPeriod;
    }

    public long getBeaconBackgroundBetweenScanPeriod() {
        return backgroundBetweenScanPeriod;
    }

    public static final class Builder {
        private final BeaconOptions options;

        private Builder(BeaconOptions copy) {
            // Copies all twelve fields through the private constructor, in that constructor's
            // argument order. A newly added field must be passed here too, or a copy would lose
            // it.
            options = new BeaconOptions(copy.enable, copy.usePowerSaver, copy.disableAndroidLScanning, copy.trackingCache,
                    copy.statePersistence, copy.exitPeriod, copy.disableAutoBackground, copy.forceBackground,
                    copy.foregroundScanPeriod, copy.foregroundBetweenScanPeriod, copy.backgroundScanPeriod,
                    copy.backgroundBetweenScanPeriod);
        }

        public Builder setEnable(boolean enable) {
            // Writes the private field directly, which Java allows because Builder is nested in
            // BeaconOptions.
            options.enable = enable;
            return this;
        }

        public BeaconOptions build() {
            return options;
        }
    }
}
