/*
 * Holds two settings as an immutable value: whether analytics events are sent, and how many
 * seconds pass between public-IP refreshes. A setting is changed only by building a new copy.
 * fromResource prefers values saved in Preferences and falls back to bundled resources.
 * MessangiAnalytics writes the same keys when a setting changes, so later loads pick them up.
 */
package com.evvonia.messangi.android.sdk.analytics;

import android.content.Context;
import android.content.res.Resources;

import com.evvonia.messangi.android.sdk.Preferences;
import com.evvonia.messangi.android.sdk.R;

public class AnalyticsOptions {

    private boolean logEnable;
    private long checkPublicIPPeriod;

    public AnalyticsOptions(boolean isEnable, long checkPublicIPPeriod) {
        this.logEnable = isEnable;
        this.checkPublicIPPeriod = checkPublicIPPeriod;
    }

    private AnalyticsOptions(Builder builder) {
        logEnable = builder.logEnable;
        checkPublicIPPeriod = builder.checkPublicIPPeriod;
    }

    public static Builder newBuilder() {
        return new Builder();
    }


    /**
     * Preloads both fields from copy, so a caller can change one setting and keep the other.
     */
    public static Builder newBuilder(AnalyticsOptions copy) {
        Builder builder = new Builder();
        builder.logEnable = copy.isLogEnable();
        builder.checkPublicIPPeriod = copy.getCheckPublicIPPeriod();
        return builder;
    }


    public boolean isLogEnable() {
        return logEnable;
    }

    /**
     * The period resource is a string parsed before the preference lookup runs, so a non-numeric
     * resource throws NumberFormatException even when a saved value exists.
     */
    public static AnalyticsOptions fromResource(Context context) {
        Resources res = context.getResources();
        Preferences storage = Preferences.getInstance(context);
        return new AnalyticsOptions(
                storage.getBoolean("analyticsAllowed", res.getBoolean(R.bool.analytics_allowed)),
                storage.getLong("checkPublicIpPeriod",
                        Long.parseLong(res.getString(R.string.check_public_ip_period))
                ));
    }

    public long getCheckPublicIPPeriod() {
        return checkPublicIPPeriod;
    }

    /**
     * Fields default to false and 0 unless set; build copies them into a new options object.
     */
    public static final class Builder {
        private boolean logEnable;
        private long checkPublicIPPeriod;

        private Builder() {
        }

        public Builder setLogEnable(boolean val) {
            logEnable = val;
            return this;
        }

        public Builder setCheckPublicIPPeriod(long val) {
            checkPublicIPPeriod = val;
            return this;
        }

        public AnalyticsOptions build() {
            return new AnalyticsOptions(this);
        }
    }

}
