/*
 * Defines typed keys for device settings. Each key is a single shared instance carrying a name,
 * and values are looked up under it in a map from setting keys to plain objects. The type
 * parameter ties each key to the type of its value, so get can return a typed result, or a default
 * when the entry is missing. Keys are compared by identity, since equality is not overridden, so a
 * lookup only finds a value stored under the very same constant.
 */
package com.estimote.mgmtsdk.feature.settings.mapping;

import android.location.Location;

import com.estimote.coresdk.cloud.model.ConditionalBroadcasting;
import com.estimote.coresdk.cloud.model.NearableMode;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.estimote.mgmtsdk.feature.nfc.EstimoteNdefMessage;
import com.estimote.mgmtsdk.feature.settings.api.Gpio;
import com.estimote.mgmtsdk.feature.settings.api.ScheduledPeriod;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The constructor is private and only the constants below call it, so every key in use comes from
 * this list; the string passed to each one matches its field name.
 */
public final class SettingId<T> {

  // device info settings
  public static final SettingId<String> NAME = new SettingId<>("NAME");
  /**
   * Only the name and the value type are recorded; nothing in this class marks a key as readable,
   * writable or range-checked.
   */
  public static final SettingId<String> COLOR = new SettingId<>("COLOR");
  public static final SettingId<String> FORM_FACTOR = new SettingId<>("FORM_FACTOR");
  public static final SettingId<Location> GEO_LOCATION = new SettingId<>("GEO_LOCATION");
  public static final SettingId<Version> APPLICATION_VERSION = new SettingId<>("APPLICATION_VERSION");
  public static final SettingId<Version> BOOTLOADER_VERSION = new SettingId<>("BOOTLOADER_VERSION");
  public static final SettingId<String> HARDWARE_VERSION = new SettingId<>("HARDWARE_VERSION");
  public static final SettingId<String> BOOTLOADER_GIT_COMMIT_HASH = new SettingId<>("BOOTLOADER_GIT_COMMIT_HASH");
  public static final SettingId<String> APPLICATION_GIT_COMMIT_HASH = new SettingId<>("APPLICATION_GIT_COMMIT_HASH");
  /**
   * get returns the stored set itself, so changes made to the result are visible to anyone else
   * reading the same map.
   */
  public static final SettingId<Set<String>> TAGS = new SettingId<>("TAGS");

  // common settings
  public static final SettingId<Integer> CONNECTIVITY_TX_POWER = new SettingId<>("CONNECTIVITY_TX_POWER");
  /**
   * Integer keys return boxed values: CONNECTIVITY_TX_POWER.get(map, null) returns null when the
   * entry is absent, and assigning that result to an int throws NullPointerException, so pass a
   * non-null default wherever the caller unboxes.
   */
  public static final SettingId<Integer> CONNECTIVITY_ADVERTISING_INTERVAL = new SettingId<>("CONNECTIVITY_ADVERTISING_INTERVAL");
  /**
   * This is a Float key, so its default must be a Float such as 0f; a double literal such as 0.0
   * does not compile as the argument to get here.
   */
  public static final SettingId<Float> TEMPERATURE_OFFSET = new SettingId<>("TEMPERATURE_OFFSET");
  public static final SettingId<ConditionalBroadcasting> CONDITIONAL_BROADCASTING = new SettingId<>("CONDITIONAL_BROADCASTING");
  public static final SettingId<Boolean> SMART_POWER_MODE_ENABLE = new SettingId<>("SMART_POWER_MODE_ENABLE");
  public static final SettingId<Boolean> FLIP_TO_SLEEP_ENABLE = new SettingId<>("FLIP_TO_SLEEP_ENABLE");
  public static final SettingId<Boolean> MOTION_ONLY_ADVERTISING_ENABLE = new SettingId<>("MOTION_ONLY_ADVERTISING_ENABLE");
  public static final SettingId<Integer> MOTION_ONLY_ADVERTISING_DELAY = new SettingId<>("MOTION_ONLY_ADVERTISING_DELAY");
  public static final SettingId<Boolean> SHAKE_TO_CONNECT_ENABLE = new SettingId<>("SHAKE_TO_CONNECT_ENABLE");
  public static final SettingId<Boolean> NEAR_TO_CONNECT_ENABLE = new SettingId<>("NEAR_TO_CONNECT_ENABLE");

  public static final SettingId<Float> BATTERY_VOLTAGE_VALUE = new SettingId<>("BATTERY_VOLTAGE_VALUE");
  /**
   * Battery percentage is an Integer while battery voltage above it is a Float, so a default
   * passed to get must match each key's own type.
   */
  public static final SettingId<Integer> BATTERY_PERCENTAGE_VALUE = new SettingId<>("BATTERY_PERCENTAGE_VALUE");
  public static final SettingId<Float> TEMPERATURE_VALUE = new SettingId<>("TEMPERATURE_VALUE");
  public static final SettingId<Float> AMBIENT_LIGHT_VALUE = new SettingId<>("AMBIENT_LIGHT_VALUE");
  public static final SettingId<Float> PRESSURE_VALUE = new SettingId<>("PRESSURE_VALUE");
  public static final SettingId<Boolean> DARK_TO_SLEEP_ENABLE = new SettingId<>("DARK_TO_SLEEP_ENABLE");
  public static final SettingId<Float> DARK_TO_SLEEP_THRESHOLD = new SettingId<>("DARK_TO_SLEEP_THRESHOLD");
  public static final SettingId<Boolean> MOTION_DETECTION_ENABLE = new SettingId<>("MOTION_DETECTION_ENABLE");
  public static final SettingId<Boolean> MOTION_STATE = new SettingId<>("MOTION_STATE");
  public static final SettingId<Integer> UPTIME_IN_SECONDS = new SettingId<>("UPTIME_IN_SECONDS");
  /**
   * Date is mutable and get returns the stored instance, so copy it before changing it if the map
   * must stay as it was.
   */
  public static final SettingId<Date> UTC_TIME = new SettingId<>("UTC_TIME");

  // gpio settings
  public static final SettingId<Gpio.PinConfig> GPIO_NUMBER_0_CONFIG = new SettingId<>("GPIO_NUMBER_0_CONFIG");
  /**
   * The four pin configuration keys are separate constants rather than an indexed lookup, so code
   * that loops over pins must list all four explicitly.
   */
  public static final SettingId<Gpio.PinConfig> GPIO_NUMBER_1_CONFIG = new SettingId<>("GPIO_NUMBER_1_CONFIG");
  public static final SettingId<Gpio.PinConfig> GPIO_NUMBER_2_CONFIG = new SettingId<>("GPIO_NUMBER_2_CONFIG");
  public static final SettingId<Gpio.PinConfig> GPIO_NUMBER_3_CONFIG = new SettingId<>("GPIO_NUMBER_3_CONFIG");
  /**
   * Byte keys need a byte default: GPIO_PORT_DATA.get(map, (byte) 0) compiles, but get(map, 0)
   * does not, because an int literal is not narrowed and boxed to Byte in a method call.
   */
  public static final SettingId<Byte> GPIO_PORT_DATA = new SettingId<>("GPIO_PORT_DATA");
  public static final SettingId<Byte> GPIO_INTERRUPT_ENABLE = new SettingId<>("GPIO_INTERRUPT_ENABLE");

  // generic advertisers0
  public static final SettingId<Boolean> GENERIC_ADVERTISER_INSTANCE_0_ENABLE = new SettingId<>("GENERIC_ADVERTISER_INSTANCE_0_ENABLE");
  /**
   * Instances 0, 1 and 2 each have the same four keys with the same types; only the instance
   * number in the name differs.
   */
  public static final SettingId<Integer> GENERIC_ADVERTISER_INSTANCE_0_TX_POWER = new SettingId<>("GENERIC_ADVERTISER_INSTANCE_0_TX_POWER");
  public static final SettingId<Integer> GENERIC_ADVERTISER_INSTANCE_0_ADVERTISING_INTERVAL = new SettingId<>("GENERIC_ADVERTISER_INSTANCE_0_ADVERTISING_INTERVAL");
  /**
   * get returns the stored array itself, and byte arrays compare by reference, so equality checks
   * on these values need Arrays.equals.
   */
  public static final SettingId<byte[]> GENERIC_ADVERTISER_INSTANCE_0_ADVERTISING_DATA = new SettingId<>("GENERIC_ADVERTISER_INSTANCE_0_ADVERTISING_DATA");

  // generic advertisers1
  public static final SettingId<Boolean> GENERIC_ADVERTISER_INSTANCE_1_ENABLE = new SettingId<>("GENERIC_ADVERTISER_INSTANCE_1_ENABLE");
  public static final SettingId<Integer> GENERIC_ADVERTISER_INSTANCE_1_TX_POWER = new SettingId<>("GENERIC_ADVERTISER_INSTANCE_1_TX_POWER");
  public static final SettingId<Integer> GENERIC_ADVERTISER_INSTANCE_1_ADVERTISING_INTERVAL = new SettingId<>("GENERIC_ADVERTISER_INSTANCE_1_ADVERTISING_INTERVAL");
  public static final SettingId<byte[]> GENERIC_ADVERTISER_INSTANCE_1_ADVERTISING_DATA = new SettingId<>("GENERIC_ADVERTISER_INSTANCE_1_ADVERTISING_DATA");

  // generic advertiser2
  public static final SettingId<Boolean> GENERIC_ADVERTISER_INSTANCE_2_ENABLE = new SettingId<>("GENERIC_ADVERTISER_INSTANCE_2_ENABLE");
  public static final SettingId<Integer> GENERIC_ADVERTISER_INSTANCE_2_TX_POWER = new SettingId<>("GENERIC_ADVERTISER_INSTANCE_2_TX_POWER");
  public static final SettingId<Integer> GENERIC_ADVERTISER_INSTANCE_2_ADVERTISING_INTERVAL = new SettingId<>("GENERIC_ADVERTISER_INSTANCE_2_ADVERTISING_INTERVAL");
  public static final SettingId<byte[]> GENERIC_ADVERTISER_INSTANCE_2_ADVERTISING_DATA = new SettingId<>("GENERIC_ADVERTISER_INSTANCE_2_ADVERTISING_DATA");

  // eddystone settings
  public static final SettingId<MacAddress> EDDYSTONE_MAC = new SettingId<>("EDDYSTONE_MAC");
  /**
   * MAC keys use the MacAddress type rather than a string, so values put in the map must already
   * be converted to it.
   */
  public static final SettingId<Boolean> EDDYSTONE_UID_ENABLE = new SettingId<>("EDDYSTONE_UID_ENABLE");
  public static final SettingId<Integer> EDDYSTONE_UID_ADVERTISING_INTERVAL = new SettingId<>("EDDYSTONE_UID_ADVERTISING_INTERVAL");
  /**
   * Namespace and instance ids are plain Strings; this class applies no length or format check to
   * them.
   */
  public static final SettingId<String> EDDYSTONE_UID_NAMESPACE_ID = new SettingId<>("EDDYSTONE_UID_NAMESPACE_ID");
  public static final SettingId<String> EDDYSTONE_UID_INSTANCE_ID = new SettingId<>("EDDYSTONE_UID_INSTANCE_ID");
  public static final SettingId<Integer> EDDYSTONE_UID_TX_POWER = new SettingId<>("EDDYSTONE_UID_TX_POWER");
  public static final SettingId<Boolean> EDDYSTONE_URL_ENABLE = new SettingId<>("EDDYSTONE_URL_ENABLE");
  public static final SettingId<Integer> EDDYSTONE_URL_ADVERTISING_INTERVAL = new SettingId<>("EDDYSTONE_URL_ADVERTISING_INTERVAL");
  public static final SettingId<Integer> EDDYSTONE_URL_TX_POWER = new SettingId<>("EDDYSTONE_URL_TX_POWER");
  public static final SettingId<String> EDDYSTONE_URL_DATA = new SettingId<>("EDDYSTONE_URL_DATA");
  public static final SettingId<Boolean> EDDYSTONE_TLM_ENABLE = new SettingId<>("EDDYSTONE_TLM_ENABLE");
  public static final SettingId<Integer> EDDYSTONE_TLM_ADVERTISING_INTERVAL = new SettingId<>("EDDYSTONE_TLM_ADVERTISING_INTERVAL");
  public static final SettingId<Integer> EDDYSTONE_TLM_TX_POWER = new SettingId<>("EDDYSTONE_TLM_TX_POWER");
  public static final SettingId<Boolean> EDDYSTONE_EID_ENABLE = new SettingId<>("EDDYSTONE_EID_ENABLE");
  public static final SettingId<Integer> EDDYSTONE_EID_ADVERTISING_INTERVAL = new SettingId<>("EDDYSTONE_EID_ADVERTISING_INTERVAL");
  public static final SettingId<Integer> EDDYSTONE_EID_TX_POWER = new SettingId<>("EDDYSTONE_EID_TX_POWER");
  public static final SettingId<Integer> EDDYSTONE_EID_ROTATION_PERIOD_SCALER = new SettingId<>("EDDYSTONE_EID_ROTATION_PERIOD_SCALER");
  /**
   * The identity key is stored as a String like the other text settings, with no encoding check in
   * this class.
   */
  public static final SettingId<String> EDDYSTONE_EID_IDENTITY_KEY = new SettingId<>("EDDYSTONE_EID_IDENTITY_KEY");
  public static final SettingId<Boolean> EDDYSTONE_CONFIGURATION_SERVICE_ENABLE = new SettingId<>("EDDYSTONE_CONFIGURATION_SERVICE_ENABLE");
  public static final SettingId<String> EDDYSTONE_CONFIGURATION_SERVICE_LOCK_CODE = new SettingId<>("EDDYSTONE_CONFIGURATION_SERVICE_LOCK_CODE");
  public static final SettingId<Boolean> EDDYSTONE_CONFIGURATION_SERVICE_MODIFIED_FLAG = new SettingId<>("EDDYSTONE_CONFIGURATION_SERVICE_MODIFIED_FLAG");

  // ibeacon settings
  public static final SettingId<MacAddress> IBEACON_MAC = new SettingId<>("IBEACON_MAC");
  public static final SettingId<Integer> IBEACON_TX_POWER = new SettingId<>("IBEACON_TX_POWER");
  public static final SettingId<Boolean> IBEACON_ENABLE = new SettingId<>("IBEACON_ENABLE");
  public static final SettingId<Integer> IBEACON_ADVERTISING_INTERVAL = new SettingId<>("IBEACON_ADVERTISING_INTERVAL");
  /**
   * UUID values use java.util.UUID, so the map must hold a parsed UUID object for this key, not
   * its text form.
   */
  public static final SettingId<UUID> IBEACON_UUID= new SettingId<>("IBEACON_UUID");
  public static final SettingId<UUID> IBEACON_MOTION_UUID= new SettingId<>("IBEACON_MOTION_UUID");
  /**
   * Major and minor are Integers with no range limit applied by this class.
   */
  public static final SettingId<Integer> IBEACON_MAJOR= new SettingId<>("IBEACON_MAJOR");
  public static final SettingId<Integer> IBEACON_MINOR= new SettingId<>("IBEACON_MINOR");
  public static final SettingId<Boolean> IBEACON_SECURE_UUID_ENABLE = new SettingId<>("IBEACON_SECURE_UUID_ENABLE");
  public static final SettingId<Integer> IBEACON_SECURE_UUID_ROTATION_PERIOD_SCALER = new SettingId<>("IBEACON_SECURE_UUID_ROTATION_PERIOD_SCALER");
  public static final SettingId<Boolean> IBEACON_MOTION_UUID_ENABLE = new SettingId<>("IBEACON_MOTION_UUID_ENABLE");
  public static final SettingId<Boolean> IBEACON_NON_STRICT_MODE = new SettingId<>("IBEACON_NON_STRICT_MODE");

  // location settings
  public static final SettingId<Integer> LOCATION_TX_POWER = new SettingId<>("LOCATION_TX_POWER");
  public static final SettingId<Boolean> LOCATION_EN = new SettingId<>("LOCATION_EN");
  public static final SettingId<Integer> LOCATION_ADVERTISING_INTERVAL = new SettingId<>("LOCATION_ADVERTISING_INTERVAL");

  // telemetry settings
  public static final SettingId<MacAddress> TELEMETRY_MAC = new SettingId<>("TELEMETRY_MAC");
  public static final SettingId<Integer> TELEMETRY_TX_POWER = new SettingId<>("TELEMETRY_TX_POWER");
  public static final SettingId<Boolean> TELEMETRY_EN = new SettingId<>("TELEMETRY_EN");
  public static final SettingId<Integer> TELEMETRY_ADVERTISING_INTERVAL = new SettingId<>("TELEMETRY_ADVERTISING_INTERVAL");

  // nearable settings
  public static final SettingId<NearableMode> NEARABLE_BROADCASTING_SCHEME = new SettingId<>("NEARABLE_BROADCASTING_SCHEME");
  public static final SettingId<Integer> NEARABLE_INTERVAL = new SettingId<>("NEARABLE_INTERVAL");
  public static final SettingId<Integer> NEARABLE_TX_POWER = new SettingId<>("NEARABLE_TX_POWER");
  public static final SettingId<UUID> NEARABLE_UUID = new SettingId<>("NEARABLE_UUID");
  public static final SettingId<Integer> NEARABLE_MAJOR = new SettingId<>("NEARABLE_MAJOR");
  public static final SettingId<Integer> NEARABLE_MINOR = new SettingId<>("NEARABLE_MINOR");
  public static final SettingId<String> NEARABLE_EDDYSTONE_URL = new SettingId<>("NEARABLE_EDDYSTONE_URL");

  // mesh settings
  public static final SettingId<Integer> MESH_NET_ID = new SettingId<>("MESH_NET_ID");
  /**
   * The mesh key is typed as a String; no length or format is checked here.
   */
  public static final SettingId<String> MESH_NET_KEY = new SettingId<>("MESH_NET_KEY");
  public static final SettingId<Integer> MESH_HOP_COUNT = new SettingId<>("MESH_HOP_COUNT");
  /**
   * get returns the stored list as is: a missing or null entry yields the caller's default, while
   * an empty list is returned as it is, not replaced.
   */
  public static final SettingId<List<String>> MESH_SETTINGS_LIST = new SettingId<>("MESH_SETTINGS_LIST");
  public static final SettingId<Integer> MESH_SETTINGS_VERSION = new SettingId<>("MESH_SETTINGS_VERSION");
  public static final SettingId<Boolean> MESH_SETTINGS_SYNC_ENABLE = new SettingId<>("MESH_SETTINGS_SYNC_ENABLE");
  public static final SettingId<Boolean> MESH_FIRMWARE_SYNC_ENABLE = new SettingId<>("MESH_FIRMWARE_SYNC_ENABLE");
  public static final SettingId<Boolean> MESH_FIRMWARE_PROPAGATE_CMD = new SettingId<>("MESH_FIRMWARE_PROPAGATE_CMD");

  // nfc
  public static final SettingId<EstimoteNdefMessage> NFC_DATA = new SettingId<>("NFC_DATA");

  // key/value storage on the device
  public static final SettingId<Map<String, String>> STORAGE = new SettingId<>("STORAGE");

  // event log
  public static final SettingId<Integer> EVENT_LOG_COUNT = new SettingId<>("EVENT_LOG_COUNT");
  /**
   * The event log arrives as one byte array, and nothing here ties its length to EVENT_LOG_COUNT;
   * the two are independent map entries.
   */
  public static final SettingId<byte[]> EVENT_LOG = new SettingId<>("EVENT_LOG");

  // indoor location
  public static final SettingId<String> INDOOR_LOCATION_ID = new SettingId<>("INDOOR_LOCATION_ID");
  public static final SettingId<String> INDOOR_LOCATION_NAME = new SettingId<>("INDOOR_LOCATION_NAME");

  // scheduled advertising
  public static final SettingId<Boolean> SCHEDULED_ADVERTISING_ENABLE = new SettingId<>("SCHEDULED_ADVERTISING_ENABLE");
  public static final SettingId<ScheduledPeriod> SCHEDULED_ADVERTISING_PERIOD = new SettingId<>("SCHEDULED_ADVERTISING_PERIOD");

  public static final SettingId<Integer> ESTIMATED_BATTERY_LIFETIME = new SettingId<>("ESTIMATED_BATTERY_LIFETIME");

  /**
   * The name serves only toString; it takes no part in equality or hashing, which fall back to
   * identity.
   */
  private final String name;

  private SettingId(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    // IBEACON_MAJOR.toString() returns "IBEACON_MAJOR", and printing a settings map shows these
    // names as its keys.
    return name;
  }

  /**
   * Reads this key's entry from a raw map and casts it to T. Because of erasure the cast is not
   * checked here, so a value of the wrong type stored under the key fails with ClassCastException
   * only where the caller uses the result. A null map throws NullPointerException.
   */
  public T get(Map<SettingId, Object> settings, T defaultValue) {
    //noinspection unchecked
    T typedValue = (T)settings.get(this);
    // A stored null and a missing entry are treated the same: with the map {NAME -> "Lobby"},
    // NAME.get(map, "x") gives "Lobby" while COLOR.get(map, "x") gives "x", as it would if COLOR
    // were mapped to null.
    if (typedValue != null) {
      return typedValue;
    }
    return defaultValue;
  }
}
