/*
 * Wraps the app's default SharedPreferences behind string key constants and typed getters and
 * setters. Every scalar getter first checks an in-memory override map filled by saveAirValue and
 * only then falls back to the stored value; getLocation reads storage alone. The SharedPreferences
 * and a single Editor are static and shared, so every instance writes through the same editor.
 * Scalar saves commit synchronously, while location writes and construction apply asynchronously.
 * Building an instance writes fixed values for validity length, activation code, number prefix and
 * remote API URL, replacing whatever was stored under those keys.
 */
package com.evvonia.messangi.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import java.util.HashMap;

public class Preferences {


    public static final String LOCATION_UPDATE_TYPE = "locationUpdateType";
    public static final String LOCATION_UPDATE_TIME = "locationUpdateTime";
    public static final String LOCATION_MIN_UPDATE_TIME = "locationMinUpdateTime";
    public static final String IP_ADDRESS = "IP_ADDRESS";
    public static final String ANALYTICS_URL = "analyticsUrl";
    public static final String PUBLIC_IP_URL = "publicIpUrl";
    public static final String TRACKING_USER = "trackingUser";
    public static final String TRACKING_WORKSPACE = "trackingWorkspace";
    public static final String TRACKING_ID = "trackingIdentifier";
    public static final String BEACON_TRACKING_CACHE = "beaconTrackingCache";
    public static final String BEACON_EXIT_PERIOD = "beaconExitPeriod";
    public static final String BEACON_DISABLE_ANDROID_L_SCANNING = "beaconDisableAndroidLScanning";
    public static final String BEACON_FORCE_IN_BACKGROUND = "beaconInBackground";
    public static final String BEACON_BACKGROUND_SCAN_PERIOD = "beaconBackgroundScanPeriod";
    public static final String BEACON_BACKGROUND_BETWEEN_SCAN_PERIOD = "BeaconBackgroundBetweenScanPeriod";
    public static final String BEACON_FOREGROUND_SCAN_PERIOD = "BeaconForegroundScanPeriod";
    public static final String BEACON_FOREGROUND_BETWEEN_SCAN_PERIOD = "BeaconForegroundBetweenScanPeriod";
    public static final String BEACON_STATE_PERSISTENCE = "beaconStatePersistence";
    public static final String BEACON_USE_POWER_SAVER = "beaconUsePowerSaver";
    public static final String BEACON_DISABLE_AUTO_BACKGROUND = "beaconDisableAutoBackground";
    public static final String LAST_KNOW_LOCATION = "lastKnowLocation";
    public static final String DEVICE_ID = "deviceId";
    public static final String USER_ID = "userId";
    public static final String TEMP_USER_ID = "tempUserId";
    public static final String USER_CREATION_TIME = "userCreationTime";
    public static final String PUSH_TOKEN = "pushToken";
    public static final String DEVICE_ACTIVATED = "deviceActivated";
    public static final String BEACON_ENABLE = "beaconEnable";
    public static final String GEOFENCE_ENABLE = "geofenceEnable";

    /**
     * Created from the context of the first construction and kept for the process; contexts passed
     * later are ignored.
     */
    private static SharedPreferences sp = null;
    /**
     * One editor reused by every write, so each commit or apply also flushes any edits still
     * queued on it, such as removals made in getLocation.
     */
    private static SharedPreferences.Editor spe = null;
    public static String FS = System.getProperty("file.separator");


    public static final String APP_NAME = "nameApp";
    public static final String MESSANGI_API_CLIENT_PRIVATE_KEY = "messangiAPIClientPrivateKey";
    public static final String MESSANGI_API_CLIENT_ID = "messangiAPIClientID";
    public static final String GCM_PLATFORM_ID = "gcmIdRegistration";
    public static final String GCM_PROJECT_ID = "serverPushId";
    public static final String GCM_API_KEY = "messangiApiKey";
    public static final String SUBSCRIPTIONS_URL = "subscriptionsURL";
    public static final String SUBSCRIPTIONS_INSTANCE_ID = "subscriptionsInstanceID";
    public static final String PHONE_IMEI = "accountPassword";
    public static final String NUMBER_PREFIX = "numberPrefix";
    public static final String ACTIVATION_CODE = "activationCode";
    public static final String PHONE_ACTIVATED = "phoneActivated";
    /**
     * Uses the same stored key string as PHONE_ACTIVATED, so reads and writes through either
     * constant reach one entry.
     */
    public static final String USER_ACTIVATED = "phoneActivated";
    public static final String KEY_VALIDITY_LENGTH = "keyValidityLength";
    public static final String REMOTE_API_URL = "remoteApiUrl";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String LOCATION_ALLOWED = "locationAllowed";
    public static final String LOGEVENTS_ALLOWED = "logEventsAllowed";
    public static final String CHECK_PUBLIC_IP_PERIOD = "checkPublicIpPeriod";
    public static final String ANALYTICS_ALLOWED = "analyticsAllowed";
    public static final String MAX_STORED_NOTIFICATIONS = "maxStoredNotifications";


    /**
     * Assigned by the constructor rather than by getInstance, so once one instance exists every
     * later getInstance call returns it.
     */
    public static Preferences prfrcs = null;
    /**
     * In-memory overrides keyed like the stored preferences; they are never persisted, are shared
     * by all instances and are lost when the process ends. Numeric getters parse them, so a
     * non-numeric override makes getInt or getLong throw NumberFormatException.
     */
    private static HashMap<String, String> airValues = new HashMap<>();

    public static Preferences getInstance(Context ctx) {
        if (prfrcs == null) {
            return new Preferences(ctx);
        } else {
            return prfrcs;
        }
    }

    private Preferences(Context ctx) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        }
        if (spe == null) {
            spe = sp.edit();
        }
        // These puts are unconditional: each construction resets the four keys to these values,
        // even if other code saved different ones.
        spe.putLong(KEY_VALIDITY_LENGTH, 2592000000L);
        spe.putString(ACTIVATION_CODE, "");
        spe.putString(NUMBER_PREFIX, "58");
        spe.putString(REMOTE_API_URL, "https://api.service.example/staging/rest/message/");
        spe.apply();

        prfrcs = this;

    }


    /**
     * Same lookup as getString(key): override first, else the stored string, else empty text.
     */
    public String getValue(String key) {
        if (airValues.containsKey(key)) {
            return airValues.get(key);
        }
        return sp.getString(key, "");
    }

    public boolean getBoolValue(String key) {
        if (airValues.containsKey(key)) {
            // Boolean.parseBoolean gives true only for "true" in any letter case, so any other
            // override text reads as false.
            return Boolean.parseBoolean(airValues.get(key));
        }
        return sp.getBoolean(key, false);
    }


    public int getInt(String key, int defaultValue) {
        if (airValues.containsKey(key)) {
            return Integer.parseInt(airValues.get(key));
        }
        return sp.getInt(key, defaultValue);
    }

    /**
     * Returns -1 when the key is neither overridden nor stored; a key stored under another type
     * makes SharedPreferences throw ClassCastException.
     */
    public int getInt(String key) {
        if (airValues.containsKey(key)) {
            return Integer.parseInt(airValues.get(key));
        }
        return sp.getInt(key, -1);
    }

    public long getLong(String key, long defaultValue) {
        if (airValues.containsKey(key)) {
            return Long.parseLong(airValues.get(key));
        }
        return sp.getLong(key, defaultValue);
    }

    public long getLong(String key) {
        if (airValues.containsKey(key)) {
            return Long.parseLong(airValues.get(key));
        }
        return sp.getLong(key, -1);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        if (airValues.containsKey(key)) {
            return Boolean.parseBoolean(airValues.get(key));
        }
        return sp.getBoolean(key, defaultValue);
    }

    public boolean getBoolean(String key) {
        if (airValues.containsKey(key)) {
            return Boolean.parseBoolean(airValues.get(key));
        }
        return sp.getBoolean(key, false);
    }

    public String getString(String key, String defaultValue) {
        if (airValues.containsKey(key)) {
            return airValues.get(key);
        }
        return sp.getString(key, defaultValue);
    }

    public String getString(String key) {
        if (airValues.containsKey(key)) {
            return airValues.get(key);
        }
        return sp.getString(key, "");
    }

    @Nullable
    public Location getLocation(String key) {
        // Coordinates and altitude are kept as strings because SharedPreferences has no double
        // type, so the full double value survives the round trip.
        String sLatitude = sp.getString(key + "_latitude", null);
        String sLongitude = sp.getString(key + "_longitude", null);
        Location location = null;
        if (sLatitude != null && sLongitude != null) {
            // The provider falls back to "CUSTOM" when none was stored.
            location = new Location(sp.getString(key + "_provider", "CUSTOM"));
            location.setLatitude(Double.parseDouble(sLatitude));
            location.setLongitude(Double.parseDouble(sLongitude));
            location.setAltitude(Double.parseDouble(sp.getString(key + "_altitude", "0.0")));

            location.setTime(sp.getLong(key + "_time", 0));
            location.setSpeed(sp.getFloat(key + "_speed", 0));
            // -1 marks a missing accuracy, so a stored 0 is still applied but an absent entry
            // leaves the Location without accuracy.
            float accuracy = sp.getFloat(key + "_accuracy", -1);
            if (accuracy >= 0)
                location.setAccuracy(accuracy);
            float bearing = sp.getFloat(key + "_bearing", 0);
            // Only positive bearings are set, so a stored 0 leaves the Location without a bearing.
            if (bearing > 0)
                location.setBearing(bearing);
        } else {
            // With either coordinate missing the record is unusable, so all eight suffixed entries
            // are cleared and null is returned; for key "lastKnowLocation" this drops
            // "lastKnowLocation_accuracy" through "lastKnowLocation_speed".
            spe.remove(key + "_accuracy");
            spe.remove(key + "_time");
            spe.remove(key + "_bearing");
            spe.remove(key + "_altitude");
            spe.remove(key + "_latitude");
            spe.remove(key + "_longitude");
            spe.remove(key + "_provider");
            spe.remove(key + "_speed");
            spe.apply();
        }

        return location;
    }

    /**
     * Writes the same eight suffixed entries that getLocation reads back; a null location leaves
     * any earlier record untouched.
     */
    public void saveValue(String key, Location location) {
        if (location != null) {
            spe.putFloat(key + "_accuracy", location.getAccuracy());
            spe.putLong(key + "_time", location.getTime());
            spe.putFloat(key + "_bearing", location.getBearing());
            spe.putString(key + "_altitude", String.valueOf(location.getAltitude()));
            spe.putString(key + "_latitude", String.valueOf(location.getLatitude()));
            spe.putString(key + "_longitude", String.valueOf(location.getLongitude()));
            spe.putString(key + "_provider", location.getProvider());
            spe.putFloat(key + "_speed", location.getSpeed());
            spe.apply();
        }

    }

    /**
     * commit writes synchronously on the calling thread and also flushes anything still pending on
     * the shared editor.
     */
    public void saveValue(String key, int value) {
        spe.putInt(key, value);
        spe.commit();
    }

    public void saveValue(String key, long value) {
        spe.putLong(key, value);
        spe.commit();
    }

    public void saveValue(String key, boolean value) {
        spe.putBoolean(key, value);
        spe.commit();
    }

    public void saveValue(String key, String value) {
        spe.putString(key, value);
        spe.commit();
    }

    /**
     * Writes back the existing value when the key is present, otherwise the given one, so only
     * missing keys get the default; a stored 5 with default 10 stays 5.
     */
    public void setDefault(String key, int value) {
        spe.putInt(key, sp.getInt(key, value));
        spe.commit();
    }

    public void setDefault(String key, long value) {
        spe.putLong(key, sp.getLong(key, value));
        spe.commit();
    }

    public void setDefault(String key, boolean value) {
        spe.putBoolean(key, sp.getBoolean(key, value));
        spe.commit();
    }

    public void setDefault(String key, String value) {
        spe.putString(key, sp.getString(key, value));
        spe.commit();
    }

    /**
     * Removes only the stored entry; an override set by saveAirValue for the same key still wins
     * in the getters.
     */
    public void removeValue(String key) {
        spe.remove(key);
        spe.commit();
    }

    /**
     * The override hides the stored value from all scalar getters for the rest of the process;
     * later saveValue calls change storage but not what the getters return.
     */
    public void saveAirValue(String key, String value) {
        airValues.put(key, value);
    }

}
