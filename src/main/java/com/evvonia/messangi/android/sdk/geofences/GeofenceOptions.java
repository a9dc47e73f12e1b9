/*
 * Holds the single enable flag for geofencing. fromResource reads the value persisted under
 * "geofenceEnable" and passes the resource flag location_allowed as its default, while the builder
 * sets or copies the flag to produce a new options object.
 */
package com.evvonia.messangi.android.sdk.geofences;

import android.content.Context;
import android.content.res.Resources;

import com.evvonia.messangi.android.sdk.Preferences;
import com.evvonia.messangi.android.sdk.R;

public class GeofenceOptions {

    //region STATIC METHODS
    public static GeofenceOptions fromResource(Context context) {
        Resources res = context.getResources();
        Preferences preferences = Preferences.getInstance(context);
        return new GeofenceOptions(preferences.getBoolean("geofenceEnable",res.getBoolean(R.bool.location_allowed)));
    }

    public static Builder newBuilder() {
        // A fresh builder starts with enable false, Java's default for boolean.
        return new Builder();
    }

    public static Builder newBuilder(GeofenceOptions copy) {
        Builder builder = new Builder();
        // Copies the flag so a caller can change it without touching the original options object.
        builder.enable = copy.isEnable();
        return builder;
    }
    //endregion

    private boolean enable;

    public GeofenceOptions(boolean enable){
        this.enable = enable;
    }

    private GeofenceOptions(Builder builder) {
        enable = builder.enable;
    }

    public boolean isEnable() {
        return enable;
    }

    //region INNER CLASS
    public static final class Builder {
        private boolean enable;

        private Builder() {
        }

        public Builder setEnable(boolean enable) {
            this.enable = enable;
            return this;
        }

        public GeofenceOptions build() {
            return new GeofenceOptions(this);
        }
    }
    //endregion
}
