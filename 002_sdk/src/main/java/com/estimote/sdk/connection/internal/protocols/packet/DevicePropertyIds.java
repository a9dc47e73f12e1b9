/*
 * Defines the numeric ids of device properties as constants, each a PropertyId holding one 16-bit
 * short. The class is package-private, so only code in this package can reach the constants. The
 * ids fall into ranges by high byte: 0x00 holds device and sensor settings, 0x01 to 0x03 the
 * generic advertiser instances, 0x10 Eddystone, 0x20 iBeacon, 0x30 the indoor and telemetry
 * packets, and 0x80 the authenticated session. The class holds no state and has no methods, and
 * the order of the constants in the source carries no meaning.
 */
package com.estimote.sdk.connection.internal.protocols.packet;

import com.estimote.sdk.connection.internal.protocols.PropertyId;

class DevicePropertyIds {

  /**
   * Ids 0x0000 to 0x0005 form a consecutive run of version and build properties.
   */
  public static final PropertyId<Short> FEATURE_SET = new PropertyId<Short>((short) 0x0000);
  public static final PropertyId<Short> BOOTLOADER_VERSION = new PropertyId<Short>((short) 0x0001);
  public static final PropertyId<Short> APPLICATION_VERSION = new PropertyId<Short>((short) 0x0002);
  public static final PropertyId<Short> HARDWARE_VERSION = new PropertyId<Short>((short) 0x0003);
  public static final PropertyId<Short> BOOTLOADER_GIT_COMMIT_HASH = new PropertyId<Short>((short) 0x0004);
  public static final PropertyId<Short> APPLICATION_GIT_COMMIT_HASH = new PropertyId<Short>((short) 0x0005);

  /**
   * Ids in the 0x0080 range are listed by feature, not by value: 0x0095 and 0x0099 appear between
   * lower ids, so find a free id by value, not by position.
   */
  public static final PropertyId<Short> ESTIMOTE_TX_POWER = new PropertyId<Short>((short) 0x0080);
  public static final PropertyId<Short> ESTIMOTE_ADVERTISING_INTERVAL = new PropertyId<Short>((short) 0x0081);
  public static final PropertyId<Short> TEMPERATURE_OFFSET = new PropertyId<Short>((short) 0x0082);
  public static final PropertyId<Short> FLIP_TO_SLEEP_ENABLE = new PropertyId<Short>((short) 0x0083);
  /**
   * 0x0095 sits between 0x0083 and 0x0084 in the source but is numerically after
   * ESTILOG_EVENT_COUNT (0x0094).
   */
  public static final PropertyId<Short> MOTION_ONLY_ADVERTISING = new PropertyId<Short>((short) 0x0095);
  public static final PropertyId<Short> SMART_POWER_MODE_ENABLE = new PropertyId<Short>((short) 0x0084);
  public static final PropertyId<Short> BATTERY_VOLTAGE_VALUE = new PropertyId<Short>((short) 0x0085);
  /**
   * 0x0099 is the highest id in the 0x008x–0x009x run shown here.
   */
  public static final PropertyId<Short> BATTERY_PERCENTAGE_VALUE = new PropertyId<Short>((short) 0x0099);
  public static final PropertyId<Short> TEMPERATURE_VALUE = new PropertyId<Short>((short) 0x0086);
  public static final PropertyId<Short> AMBIENT_LIGHT_VALUE = new PropertyId<Short>((short) 0x0087);
  public static final PropertyId<Short> DARK_TO_SLEEP_ENABLE = new PropertyId<Short>((short) 0x0088);
  public static final PropertyId<Short> DARK_TO_SLEEP_THRESHOLD = new PropertyId<Short>((short) 0x0089);
  public static final PropertyId<Short> MOTION_DETECTION_ENABLE = new PropertyId<Short>((short) 0x008a);
  public static final PropertyId<Short> MOTION_STATE = new PropertyId<Short>((short) 0x008b);
  public static final PropertyId<Short> UPTIME_IN_SECONDS = new PropertyId<Short>((short) 0x008f);
  public static final PropertyId<Short> UTC_TIME_IN_SECONDS = new PropertyId<Short>((short) 0x0090);
  public static final PropertyId<Short> ESTILOG_EVENT = new PropertyId<Short>((short) 0x0093);
  public static final PropertyId<Short> ESTILOG_EVENT_COUNT = new PropertyId<Short>((short) 0x0094);
  /**
   * The four GPIO config ids are 0x00b0 plus the GPIO number, so number 2 gives 0x00b2. Port data
   * and interrupt enable follow at 0x00b8 and 0x00b9.
   */
  public static final PropertyId<Short> ESTIGPIO_NUMBER_0_CONFIG = new PropertyId<Short>((short) 0x00b0);
  public static final PropertyId<Short> ESTIGPIO_NUMBER_1_CONFIG = new PropertyId<Short>((short) 0x00b1);
  public static final PropertyId<Short> ESTIGPIO_NUMBER_2_CONFIG = new PropertyId<Short>((short) 0x00b2);
  public static final PropertyId<Short> ESTIGPIO_NUMBER_3_CONFIG = new PropertyId<Short>((short) 0x00b3);
  public static final PropertyId<Short> ESTIGPIO_PORT_DATA = new PropertyId<Short>((short) 0x00b8);
  public static final PropertyId<Short> ESTIGPIO_INTERRUPT_ENABLE = new PropertyId<Short>((short) 0x00b9);
  /**
   * These two ids (0x0091, 0x0092) fall numerically between UTC_TIME_IN_SECONDS (0x0090) and
   * ESTILOG_EVENT (0x0093).
   */
  public static final PropertyId<Short> SCHEDULED_ADVERTISING_ENABLE = new PropertyId<Short>((short) 0x0091);
  public static final PropertyId<Short> SCHEDULED_ADVERTISING_PERIOD = new PropertyId<Short>((short) 0x0092);

  /**
   * Generic advertiser ids use the high byte for the instance number plus one and the low byte for
   * the field: 0x00 enable, 0x01 TX power, 0x02 interval, 0x03 data. For example, instance 2's
   * interval is 0x0302.
   */
  public static final PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_0_ENABLE = new PropertyId<Short>((short) 0x0100);
  public static final PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_0_TX_POWER = new PropertyId<Short>((short) 0x0101);
  public static final PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_0_ADVERTISING_INTERVAL = new PropertyId<Short>((short) 0x0102);
  public static final PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_0_ADVERTISING_DATA = new PropertyId<Short>((short) 0x0103);
  public static final PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_1_ENABLE = new PropertyId<Short>((short) 0x0200);
  public static final PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_1_TX_POWER = new PropertyId<Short>((short) 0x0201);
  public static final PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_1_ADVERTISING_INTERVAL = new PropertyId<Short>((short) 0x0202);
  public static final PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_1_ADVERTISING_DATA = new PropertyId<Short>((short) 0x0203);
  public static final PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_2_ENABLE = new PropertyId<Short>((short) 0x0300);
  public static final PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_2_TX_POWER = new PropertyId<Short>((short) 0x0301);
  public static final PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_2_ADVERTISING_INTERVAL = new PropertyId<Short>((short) 0x0302);
  public static final PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_2_ADVERTISING_DATA = new PropertyId<Short>((short) 0x0303);

  /**
   * Eddystone ids share the 0x10 high byte. MAC and the shared TX power come first at 0x1000 and
   * 0x1001, then each frame's settings follow.
   */
  public static final PropertyId<Short> EDDYSTONE_MAC = new PropertyId<Short>((short) 0x1000);
  public static final PropertyId<Short> EDDYSTONE_TX_POWER = new PropertyId<Short>((short) 0x1001);
  public static final PropertyId<Short> EDDYSTONE_UID_ENABLE = new PropertyId<Short>((short) 0x1002);
  public static final PropertyId<Short> EDDYSTONE_UID_ADVERTISING_INTERVAL = new PropertyId<Short>((short) 0x1003);
  public static final PropertyId<Short> EDDYSTONE_UID_NAMESPACE_ID = new PropertyId<Short>((short) 0x1004);
  public static final PropertyId<Short> EDDYSTONE_UID_INSTANCE_ID = new PropertyId<Short>((short) 0x1005);
  /**
   * The per-frame TX power ids run 0x1010 to 0x1013 in the order UID, URL, TLM, EID, after all
   * other Eddystone ids.
   */
  public static final PropertyId<Short> EDDYSTONE_UID_TX_POWER = new PropertyId<Short>((short) 0x1010);
  public static final PropertyId<Short> EDDYSTONE_URL_ENABLE = new PropertyId<Short>((short) 0x1006);
  public static final PropertyId<Short> EDDYSTONE_URL_ADVERTISING_INTERVAL = new PropertyId<Short>((short) 0x1007);
  public static final PropertyId<Short> EDDYSTONE_URL_DATA = new PropertyId<Short>((short) 0x1008);
  public static final PropertyId<Short> EDDYSTONE_URL_TX_POWER = new PropertyId<Short>((short) 0x1011);
  public static final PropertyId<Short> EDDYSTONE_TLM_ENABLE = new PropertyId<Short>((short) 0x1009);
  public static final PropertyId<Short> EDDYSTONE_TLM_ADVERTISING_INTERVAL = new PropertyId<Short>((short) 0x100a);
  public static final PropertyId<Short> EDDYSTONE_TLM_TX_POWER = new PropertyId<Short>((short) 0x1012);
  /**
   * EID settings take 0x100b to 0x100e, continuing right after TLM's 0x100a. Its TX power is
   * 0x1013.
   */
  public static final PropertyId<Short> EDDYSTONE_EID_ENABLE = new PropertyId<Short>((short) 0x100b);
  public static final PropertyId<Short> EDDYSTONE_EID_ADVERTISING_INTERVAL = new PropertyId<Short>((short) 0x100c);
  public static final PropertyId<Short> EDDYSTONE_EID_IDENTITY_KEY = new PropertyId<Short>((short) 0x100d);
  public static final PropertyId<Short> EDDYSTONE_EID_ROTATION_PERIOD_SCALER = new PropertyId<Short>((short) 0x100e);
  public static final PropertyId<Short> EDDYSTONE_EID_TX_POWER = new PropertyId<Short>((short) 0x1013);

  /**
   * iBeacon ids share the 0x20 high byte. 0x2000 to 0x2007 run consecutively, then the secure and
   * motion UUID settings continue from 0x200f.
   */
  public static final PropertyId<Short> IBEACON_MAC = new PropertyId<Short>((short) 0x2000);
  public static final PropertyId<Short> IBEACON_TX_POWER = new PropertyId<Short>((short) 0x2001);
  public static final PropertyId<Short> IBEACON_ENABLE = new PropertyId<Short>((short) 0x2002);
  public static final PropertyId<Short> IBEACON_ADVERTISING_INTERVAL = new PropertyId<Short>((short) 0x2003);
  public static final PropertyId<Short> IBEACON_UUID = new PropertyId<Short>((short) 0x2004);
  public static final PropertyId<Short> IBEACON_MOTION_UUID = new PropertyId<Short>((short) 0x2005);
  public static final PropertyId<Short> IBEACON_MAJOR = new PropertyId<Short>((short) 0x2006);
  public static final PropertyId<Short> IBEACON_MINOR = new PropertyId<Short>((short) 0x2007);
  public static final PropertyId<Short> IBEACON_SECURE_UUID_ROTATION_PERIOD_SCALER = new PropertyId<Short>((short) 0x200f);
  public static final PropertyId<Short> IBEACON_SECURE_UUID_ENABLE = new PropertyId<Short>((short) 0x2010);
  public static final PropertyId<Short> IBEACON_MOTION_UUID_ENABLE = new PropertyId<Short>((short) 0x2011);

  /**
   * Indoor ids 0x3000 to 0x3003 and telemetry ids 0x3010 to 0x3013 use the same low-nibble layout:
   * 0 MAC, 1 TX power, 2 enable, 3 interval.
   */
  public static final PropertyId<Short> INDOOR_MAC = new PropertyId<Short>((short) 0x3000);
  public static final PropertyId<Short> INDOOR_TX_POWER = new PropertyId<Short>((short) 0x3001);
  public static final PropertyId<Short> INDOOR_EN = new PropertyId<Short>((short) 0x3002);
  public static final PropertyId<Short> INDOOR_ADVERTISING_INTERVAL = new PropertyId<Short>((short) 0x3003);

  public static final PropertyId<Short> TELEMETRY_MAC = new PropertyId<Short>((short) 0x3010);
  public static final PropertyId<Short> TELEMETRY_TX_POWER = new PropertyId<Short>((short) 0x3011);
  public static final PropertyId<Short> TELEMETRY_EN = new PropertyId<Short>((short) 0x3012);
  public static final PropertyId<Short> TELEMETRY_ADVERTISING_INTERVAL = new PropertyId<Short>((short) 0x3013);


  /// Authenticated session
  public static final PropertyId<Short> REMOTE_CHECKS_CURRENT_AUTH_LEVEL = new PropertyId<Short>((short) 0x8000);
  /**
   * Ids from 0x8000 up exceed Short.MAX_VALUE, so the cast stores them as negative shorts: 0x8000
   * becomes -32768 and 0x8001 becomes -32767. Compare them as shorts, or mask with 0xFFFF, before
   * matching against an unsigned value.
   */
  public static final PropertyId<Short> REMOTE_SENDS_AUTH_LEVEL_REQUEST = new PropertyId<Short>((short) 0x8001);
  /**
   * 0x8002 and 0x8003 pair a local challenge with its response. 0x8004 and 0x8005 do the same for
   * the remote challenge.
   */
  public static final PropertyId<Short> REMOTE_GETS_LOCAL_CHALLENGE = new PropertyId<Short>((short) 0x8002);
  public static final PropertyId<Short> REMOTE_SENDS_LOCAL_CHALLENGE_RESPONSE = new PropertyId<Short>((short) 0x8003);
  public static final PropertyId<Short> REMOTE_SENDS_REM_CHALLENGE = new PropertyId<Short>((short) 0x8004);
  public static final PropertyId<Short> REMOTE_GETS_REM_CHALLENGE_RESPONSE = new PropertyId<Short>((short) 0x8005);
}
