package com.evvonia.messangi.android.sdk.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.Preferences;

/**
 * The device's last known location: the newest of the one stored in Preferences (LAST_KNOW_LOCATION)
 * and those the platform's location providers hold, when the app may read them. The newest is stored,
 * so it is still known when the providers have none.
 */
public class MessangiLocationManager {

    private static MessangiLocationManager self;

    /**
     * Created on first call and reused afterwards.
     */
    public static MessangiLocationManager getInstance() {
        if (self == null)
            self = new MessangiLocationManager();
        return self;
    }

    private MessangiLocationManager() {
    }

    /** Null when no location has ever been known. */
    public Location getLastKnownLocation() {
        Context context = MessangiApp.getInstance().getApplicationContext();
        Preferences storage = Preferences.getInstance(context);
        Location last = storage.getLocation(Preferences.LAST_KNOW_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either fine or coarse permission is enough here, while GeofenceUpdateReceiver needs
        // both.
        if (locationManager != null
                && (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            // getProviders(true) lists only enabled providers. Only a strictly newer time replaces
            // the current fix, so a tie keeps the stored one. Example: a stored fix and a provider
            // fix both at time 1000 keep the stored fix.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime()))
                    last = location;
            }
        }
        // Written on every call, with null when nothing is known.
        storage.saveValue(Preferences.LAST_KNOW_LOCATION, last);
        return last;
    }
}
