/*
 * Holds one device record as Gson builds it from JSON. Each field's @SerializedName gives its JSON
 * key, and nested static classes mirror the nested objects, so a single Device tree is the whole
 * parse result. Shadow carries the name, tags and placement. Status carries reported battery and
 * firmware data. Two Settings objects, split into Advertisers and GeneralSettings, hold the
 * current and the pending configuration. Every field is a public boxed or reference type, so a key
 * missing from the JSON leaves its field null, and callers must check before unboxing.
 */
package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.recognition.utils.DeviceId;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Has no methods. Gson fills the public fields by reflection, and readers walk them directly,
 * checking each level for null.
 */
public class Device {

    @SerializedName("identifier")
    public DeviceId identifier;
    @SerializedName("shadow")
    public Shadow shadow;
    @SerializedName("hardware_type")
    public String hardwareType;
    @SerializedName("hardware_revision")
    public String hardwareRevision;
    @SerializedName("hardware_footprint")
    public String hardwareFootprint;
    @SerializedName("color")
    public String color;
    @SerializedName("form_factor")
    public String formFactor;
    @SerializedName("status_report")
    public Status status;
    @SerializedName("settings")
    public Settings settings;
    /**
     * Uses the same Settings type as settings but reads the separate pending_settings key, so the
     * two configurations can be compared field by field.
     */
    @SerializedName("pending_settings")
    public Settings pendingSettings;

    /**
     * tags is null, not an empty list, when the key is absent. location and indoorLocation are
     * independent and either may be missing.
     */
    public static class Shadow {
        @SerializedName("id")
        public Integer id;
        @SerializedName("name")
        public String name;
        @SerializedName("tags")
        public List<String> tags;
        @SerializedName("location")
        public Location location;
        @SerializedName("indoor_location")
        public IndoorLocation indoorLocation;
    }

    /**
     * One flat JSON object rather than nested ones. Each labelled group can be absent on its own,
     * leaving its fields null while the others are set.
     */
    public static class Location {
        // hardware's geo-position
        @SerializedName("latitude")
        public Double latitude;
        @SerializedName("longitude")
        public Double longitude;
        @SerializedName("accuracy")
        public Double accuracy;

        // hardware's street address
        @SerializedName("country")
        public String country;
        @SerializedName("city")
        public String city;
        @SerializedName("street_name")
        public String streetName;
        @SerializedName("street_number")
        public String streetNumber;
        @SerializedName("zipcode")
        public String zipcode;
        @SerializedName("state")
        public String state;
        @SerializedName("state_code")
        public String stateCode;

        // hardware's indoor-position
        @SerializedName("location_id")
        public Integer locationId;

        /**
         * Kept as the raw string from the JSON; nothing here parses it into a time zone object.
         */
        @SerializedName("timezone")
        public String timezone;
    }

    /**
     * The Java field id reads the JSON key identifier and is a String, unlike the Integer id in
     * Shadow.
     */
    public static class IndoorLocation {
        @SerializedName("identifier")
        public String id;
        @SerializedName("name")
        public String name;
    }

    /**
     * All values are boxed, so a missing report value stays null instead of becoming zero.
     */
    public static class Status {
        @SerializedName("estimated_battery_lifetime")
        public Integer estimatedBatteryLifetime;
        @SerializedName("battery_voltage")
        public Float batteryVoltage;
        @SerializedName("battery_percentage")
        public Float batteryPercentage;
        @SerializedName("firmware_version")
        public String firmwareVersion;
        /**
         * Gson converts this key to a Date with whatever date handling its instance was built
         * with; a value it cannot parse fails the whole parse.
         */
        @SerializedName("last_synced")
        public Date lastSynced;
        @SerializedName("clock_offset")
        public Integer clockOffset;
    }

    /**
     * Shared by settings, pendingSettings and MeshInfo.settings, so all three parse with the same
     * advertiser and general structure.
     */
    public static class Settings {
        @SerializedName("advertisers")
        public Advertisers advertisers;
        @SerializedName("general")
        public GeneralSettings generalSettings;
    }

    /**
     * Each advertiser kind is a list, so several advertisers of one kind can be present. Gson
     * builds each element from the list's declared element type. The lists typed as plain
     * Advertiser therefore keep only the five base fields and drop any other keys in their
     * entries.
     */
    public static class Advertisers {
        @SerializedName("ibeacon")
        public List<BeaconAdvertiser> iBeacon;
        @SerializedName("eddystone_uid")
        public List<EddystoneUidAdvertiser> eddystoneUid;
        @SerializedName("eddystone_url")
        public List<EddystoneUrlAdvertiser> eddystoneUrl;
        @SerializedName("eddystone_telemetry")
        public List<Advertiser> eddystoneTelemetry;
        @SerializedName("eddystone_eid")
        public List<EddystoneEidAdvertiser> eddystoneEid;
        @SerializedName("estimote_telemetry")
        public List<Advertiser> estimoteTelemetry;
        @SerializedName("estimote_location")
        public List<Advertiser> estimoteLocation;
        @SerializedName("nearable")
        public List<NearableAdvertiser> nearable;
        @SerializedName("mesh")
        public List<MeshAdvertiser> mesh;
        @SerializedName("generic")
        public List<GenericAdvertiser> generic;
        @SerializedName("connectivity")
        public List<ConnectivityAdvertiser> connectivity;
    }

    /**
     * Holds the keys common to every advertiser kind. Gson fills these inherited fields together
     * with each subclass's own fields.
     */
    public static class Advertiser {
        @SerializedName("index")
        public Integer index;
        @SerializedName("interval")
        public Integer interval;
        @SerializedName("power")
        public Integer power;
        @SerializedName("name")
        public String name;
        @SerializedName("enabled")
        public Boolean enabled;
    }

    public static class BeaconAdvertiser extends Advertiser {
        @SerializedName("major")
        public Integer major;
        @SerializedName("minor")
        public Integer minor;
        /**
         * Gson reads this from the UUID's string form; a malformed string fails the parse.
         */
        @SerializedName("uuid")
        public UUID uuid;
        @SerializedName("non_strict_mode_enabled")
        public Boolean nonStrictMode;
        @SerializedName("security")
        public Security security;
    }

    /**
     * Carries major, minor and uuid alongside an Eddystone URL and a NearableMode. The same pair
     * of scheme and URL keys also appears in NearableInfoSettings.
     */
    public static class NearableAdvertiser extends Advertiser {
        @SerializedName("broadcasting_scheme")
        public NearableMode broadcastingScheme;
        @SerializedName("major")
        public Integer major;
        @SerializedName("minor")
        public Integer minor;
        @SerializedName("uuid")
        public UUID uuid;

        @SerializedName("eddystone_url")
        public String eddystoneUrl;
    }

    /**
     * Namespace and instance ids stay strings exactly as sent; no length or format is checked
     * here.
     */
    public static class EddystoneUidAdvertiser extends Advertiser {
        @SerializedName("namespace_id")
        public String namespace;
        @SerializedName("instance_id")
        public String instance;
    }

    /**
     * intervalScaler uses the same JSON key as Security.intervalScaler.
     */
    public static class EddystoneEidAdvertiser extends Advertiser {
        @SerializedName("interval_scaler")
        public Integer intervalScaler;
        @SerializedName("identity_key")
        public String identityKey;
    }

    public static class EddystoneUrlAdvertiser extends Advertiser {
        @SerializedName("url")
        public String url;
    }

    /**
     * payload is kept as the JSON string; no decoding into bytes happens here.
     */
    public static class GenericAdvertiser extends Advertiser {
        @SerializedName("payload")
        public String payload;
    }

    public static class ConnectivityAdvertiser extends Advertiser {
        @SerializedName("shake_to_connect_enabled")
        public Boolean shakeToConnectEnabled;
        @SerializedName("near_to_connect_enabled")
        public Boolean nearToConnectEnabled;
    }

    /**
     * meshIdentifier and meshKey use the same JSON keys as the matching fields in MeshInfo.
     */
    public static class MeshAdvertiser extends Advertiser {
        @SerializedName("mesh_identifier")
        public Integer meshIdentifier;
        @SerializedName("mesh_key")
        public String meshKey;
        @SerializedName("settings_sync_enabled")
        public Boolean settingsSyncEnabled;
        @SerializedName("firmware_sync_enabled")
        public Boolean firmwareSyncEnabled;
        @SerializedName("settings_version")
        public Integer settingsVersion;
        @SerializedName("hop_counter")
        public Integer hopCounter;
        /**
         * The Java name differs from the JSON key synchronisation_list, so a search by key will
         * not find this field by name.
         */
        @SerializedName("synchronisation_list")
        public List<String> syncList;
    }

    //----------------------------------------------------------------------------------------------
    // General settings
    //----------------------------------------------------------------------------------------------
    public static class GeneralSettings {
        /**
         * Flags are Boolean and thresholds are Float or Integer, and each is left null when the
         * record omits its key.
         */
        @SerializedName("motion_detection_enabled")
        public Boolean motionDetection;
        @SerializedName("dark_to_sleep_enabled")
        public Boolean darkToSleepEnabled;
        @SerializedName("dark_to_sleep_threshold")
        public Float darkToSleepThreshold;
        @SerializedName("conditional_broadcasting")
        public ConditionalBroadcasting conditionalBroadcasting;
        @SerializedName("motion_only_enabled")
        public Boolean motionOnlyEnabled;
        @SerializedName("motion_only_delay")
        public Integer motionOnlyDelay;
        @SerializedName("flip_to_sleep_enabled")
        public Boolean flipToSleepEnabled;
        @SerializedName("smart_power_mode_enabled")
        public Boolean smartPowerModeEnabled;
        @SerializedName("temperature_offset")
        public Float temperatureOffset;
        @SerializedName("eddystone_configuration_service_enabled")
        public Boolean eddystoneConfigurationServiceEnabled;
        /**
         * Each element is an NdefRecord, declared at the end of this class.
         */
        @SerializedName("nfc_records")
        public List<NdefRecord> nfcRecords;
        @SerializedName("automatic_firmware_update_enabled")
        public Boolean automaticFirmwareUpdateEnabled;
    }

    //----------------------------------------------------------------------------------------------
    // Security
    //----------------------------------------------------------------------------------------------

    public static class Security {
        /**
         * Read from the nested security object of a BeaconAdvertiser; both values may be null.
         */
        @SerializedName("enabled")
        public Boolean enabled;
        @SerializedName("interval_scaler")
        public Integer intervalScaler;
    }
    
    //----------------------------------------------------------------------------------------------
    // NFC records
    //----------------------------------------------------------------------------------------------
    public static class NdefRecord {
        /**
         * type is an NfcRecordType, while data and extra are raw strings; nothing here checks them
         * against type.
         */
        @SerializedName("type")
        public NfcRecordType type;
        @SerializedName("data")
        public String data;
        @SerializedName("extra")
        public String extra;
    }
}
