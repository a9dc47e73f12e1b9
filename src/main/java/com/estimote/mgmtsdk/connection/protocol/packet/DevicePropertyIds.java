/*
 * Defines the property ids the device accepts: each constant wraps a 16-bit id, cast to short, in
 * a PropertyId. Callers hand these ids to the connection's readProperty and writeProperty.
 * PacketAuthenticator, for example, walks the 0x8000–0x8005 group in a fixed order to
 * authenticate. The high byte roughly groups the ids. Device information, sensors, GPIO and NFC
 * sit below 0x0100, and generic advertiser slots take 0x01xx to 0x03xx. Eddystone uses 0x10xx and
 * iBeacon 0x20xx, while indoor, telemetry, storage and mesh share 0x30xx and authentication uses
 * 0x80xx. Every value in the class is distinct, so a new constant must not reuse one.
 */
package com.estimote.mgmtsdk.connection.protocol.packet;

import com.estimote.mgmtsdk.feature.settings.mapping.PropertyId;

/**
 * Contains constants with device property ids. These are used by the Packet Protocol.
 */
public class DevicePropertyIds {

  // arguments are: (property id)
  public static final PropertyId<Short> FEATURE_SET                               = new PropertyId<>((short) 0x0000);
  /**
   * Ids 0x0000 through 0x0005 form one contiguous block of version and build information, starting
   * with FEATURE_SET just above.
   */
  public static final PropertyId<Short> BOOTLOADER_VERSION                        = new PropertyId<>((short) 0x0001);
  public static final PropertyId<Short> APPLICATION_VERSION                       = new PropertyId<>((short) 0x0002);
  public static final PropertyId<Short> HARDWARE_VERSION                          = new PropertyId<>((short) 0x0003);
  public static final PropertyId<Short> BOOTLOADER_GIT_COMMIT_HASH                = new PropertyId<>((short) 0x0004);
  public static final PropertyId<Short> APPLICATION_GIT_COMMIT_HASH               = new PropertyId<>((short) 0x0005);

  /**
   * The 0x0080 block mixes settings and live readings, and its constants are not listed in numeric
   * order: 0x0095 and 0x009E sit between 0x0083 and 0x0084, and 0x0099 and 0x009C appear further
   * down. Check the whole class, including SCHEDULED_ADVERTISING_* and SHAKE_TO_CONFIGURE_ENABLE
   * below, before choosing a free id in this range.
   */
  public static final PropertyId<Short> ESTIMOTE_TX_POWER                         = new PropertyId<>((short) 0x0080);
  public static final PropertyId<Short> ESTIMOTE_ADVERTISING_INTERVAL             = new PropertyId<>((short) 0x0081);
  public static final PropertyId<Short> TEMPERATURE_OFFSET                        = new PropertyId<>((short) 0x0082);
  public static final PropertyId<Short> FLIP_TO_SLEEP_ENABLE                      = new PropertyId<>((short) 0x0083);
  public static final PropertyId<Short> MOTION_ONLY_ADVERTISING                   = new PropertyId<>((short) 0x0095);
  public static final PropertyId<Short> MOTION_ONLY_ADVERTISING_DELAY             = new PropertyId<>((short) 0x009E);
  public static final PropertyId<Short> SMART_POWER_MODE_ENABLE                   = new PropertyId<>((short) 0x0084);
  public static final PropertyId<Short> BATTERY_VOLTAGE_VALUE                     = new PropertyId<>((short) 0x0085);
  public static final PropertyId<Short> BATTERY_PERCENTAGE_VALUE                  = new PropertyId<>((short) 0x0099);
  public static final PropertyId<Short> TEMPERATURE_VALUE                         = new PropertyId<>((short) 0x0086);
  public static final PropertyId<Short> AMBIENT_LIGHT_VALUE                       = new PropertyId<>((short) 0x0087);
  public static final PropertyId<Short> DARK_TO_SLEEP_ENABLE                      = new PropertyId<>((short) 0x0088);
  public static final PropertyId<Short> DARK_TO_SLEEP_THRESHOLD                   = new PropertyId<>((short) 0x0089);
  public static final PropertyId<Short> MOTION_DETECTION_ENABLE                   = new PropertyId<>((short) 0x008A);
  public static final PropertyId<Short> MOTION_STATE                              = new PropertyId<>((short) 0x008B);
  public static final PropertyId<Short> PRESSURE_VALUE                            = new PropertyId<>((short) 0x009C);
  public static final PropertyId<Short> UPTIME_IN_SECONDS                         = new PropertyId<>((short) 0x008F);
  public static final PropertyId<Short> UTC_TIME_IN_SECONDS                       = new PropertyId<>((short) 0x0090);
  /**
   * The event id and its count are consecutive, 0x0093 and 0x0094, sitting just after the
   * scheduled advertising pair declared further down.
   */
  public static final PropertyId<Short> ESTILOG_EVENT                             = new PropertyId<>((short) 0x0093);
  public static final PropertyId<Short> ESTILOG_EVENT_COUNT                       = new PropertyId<>((short) 0x0094);

  /**
   * Per-pin GPIO ids are 0x00B0 plus the pin index for pins 0 to 3, so pin 2 gives 0x00B2. No
   * constant here uses 0x00B4–0x00B7, and the port-wide ids start at 0x00B8.
   */
  public static final PropertyId<Short> ESTIGPIO_NUMBER_0_CONFIG                   = new PropertyId<>((short) 0x00B0);
  public static final PropertyId<Short> ESTIGPIO_NUMBER_1_CONFIG                   = new PropertyId<>((short) 0x00B1);
  public static final PropertyId<Short> ESTIGPIO_NUMBER_2_CONFIG                   = new PropertyId<>((short) 0x00B2);
  public static final PropertyId<Short> ESTIGPIO_NUMBER_3_CONFIG                   = new PropertyId<>((short) 0x00B3);
  public static final PropertyId<Short> ESTIGPIO_PORT_DATA                         = new PropertyId<>((short) 0x00B8);
  public static final PropertyId<Short> ESTIGPIO_INTERRUPT_ENABLE                  = new PropertyId<>((short) 0x00B9);

  /**
   * These two continue the 0x0080 block at 0x0091 and 0x0092, filling the gap between
   * UTC_TIME_IN_SECONDS (0x0090) and ESTILOG_EVENT (0x0093).
   */
  public static final PropertyId<Short> SCHEDULED_ADVERTISING_ENABLE              = new PropertyId<>((short) 0x0091);
  public static final PropertyId<Short> SCHEDULED_ADVERTISING_PERIOD              = new PropertyId<>((short) 0x0092);

  /**
   * Generic advertiser instance n takes high byte n+1 and the same four low-byte offsets: 0
   * enable, 1 TX power, 2 interval, 3 data. Instance 2's interval is therefore 0x0300 + 2 =
   * 0x0302. A further instance would follow the same pattern at 0x04xx.
   */
  public static final PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_0_ENABLE                 = new PropertyId<>((short) 0x0100);
  public static final PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_0_TX_POWER               = new PropertyId<>((short) 0x0101);
  public static final PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_0_ADVERTISING_INTERVAL   = new PropertyId<>((short) 0x0102);
  public static final PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_0_ADVERTISING_DATA       = new PropertyId<>((short) 0x0103);

  /**
   * Instance 1 uses high byte 0x02 with the same offsets as instance 0.
   */
  public static final PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_1_ENABLE                 = new PropertyId<>((short) 0x0200);
  public static final PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_1_TX_POWER               = new PropertyId<>((short) 0x0201);
  public static final PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_1_ADVERTISING_INTERVAL   = new PropertyId<>((short) 0x0202);
  public static final PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_1_ADVERTISING_DATA       = new PropertyId<>((short) 0x0203);

  /**
   * Instance 2 uses high byte 0x03 with the same offsets as instance 0.
   */
  public static final PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_2_ENABLE                 = new PropertyId<>((short) 0x0300);
  public static final PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_2_TX_POWER               = new PropertyId<>((short) 0x0301);
  public static final PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_2_ADVERTISING_INTERVAL   = new PropertyId<>((short) 0x0302);
  public static final PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_2_ADVERTISING_DATA       = new PropertyId<>((short) 0x0303);

  /**
   * Eddystone ids live in 0x10xx. The shared MAC and TX power take 0x1000–0x1001. Enable, interval
   * and data ids for each frame type then follow in sequence from 0x1002 to 0x100E. The per-frame
   * TX power ids sit apart at 0x1010–0x1013, in UID, URL, TLM, EID order.
   */
  public static final PropertyId<Short> EDDYSTONE_MAC                             = new PropertyId<>((short) 0x1000);
  public static final PropertyId<Short> EDDYSTONE_TX_POWER                        = new PropertyId<>((short) 0x1001);
  public static final PropertyId<Short> EDDYSTONE_UID_ENABLE                      = new PropertyId<>((short) 0x1002);
  public static final PropertyId<Short> EDDYSTONE_UID_ADVERTISING_INTERVAL        = new PropertyId<>((short) 0x1003);
  public static final PropertyId<Short> EDDYSTONE_UID_NAMESPACE_ID                = new PropertyId<>((short) 0x1004);
  public static final PropertyId<Short> EDDYSTONE_UID_INSTANCE_ID                 = new PropertyId<>((short) 0x1005);
  /**
   * UID TX power is 0x1010, not next to the other UID ids at 0x1002–0x1005. URL, TLM and EID
   * follow the same split.
   */
  public static final PropertyId<Short> EDDYSTONE_UID_TX_POWER                    = new PropertyId<>((short) 0x1010);
  public static final PropertyId<Short> EDDYSTONE_URL_ENABLE                      = new PropertyId<>((short) 0x1006);
  public static final PropertyId<Short> EDDYSTONE_URL_ADVERTISING_INTERVAL        = new PropertyId<>((short) 0x1007);
  public static final PropertyId<Short> EDDYSTONE_URL_DATA                        = new PropertyId<>((short) 0x1008);
  public static final PropertyId<Short> EDDYSTONE_URL_TX_POWER                    = new PropertyId<>((short) 0x1011);
  /**
   * TLM has only enable and interval ids here, so the EID ids continue directly at 0x100B.
   */
  public static final PropertyId<Short> EDDYSTONE_TLM_ENABLE                      = new PropertyId<>((short) 0x1009);
  public static final PropertyId<Short> EDDYSTONE_TLM_ADVERTISING_INTERVAL        = new PropertyId<>((short) 0x100A);
  public static final PropertyId<Short> EDDYSTONE_TLM_TX_POWER                    = new PropertyId<>((short) 0x1012);
  public static final PropertyId<Short> EDDYSTONE_EID_ENABLE                      = new PropertyId<>((short) 0x100B);
  public static final PropertyId<Short> EDDYSTONE_EID_ADVERTISING_INTERVAL        = new PropertyId<>((short) 0x100C);
  public static final PropertyId<Short> EDDYSTONE_EID_IDENTITY_KEY                = new PropertyId<>((short) 0x100D);
  public static final PropertyId<Short> EDDYSTONE_EID_ROTATION_PERIOD_SCALER      = new PropertyId<>((short) 0x100E);
  public static final PropertyId<Short> EDDYSTONE_EID_TX_POWER                    = new PropertyId<>((short) 0x1013);

  /**
   * iBeacon ids live in 0x20xx. 0x2000–0x2007 are consecutive, and the group then jumps to
   * 0x200F–0x2011 for the rotation scaler and the secure and motion UUID switches. No constant in
   * this class uses 0x2008–0x200E.
   */
  public static final PropertyId<Short> IBEACON_MAC                               = new PropertyId<>((short) 0x2000);
  public static final PropertyId<Short> IBEACON_TX_POWER                          = new PropertyId<>((short) 0x2001);
  public static final PropertyId<Short> IBEACON_ENABLE                            = new PropertyId<>((short) 0x2002);
  public static final PropertyId<Short> IBEACON_ADVERTISING_INTERVAL              = new PropertyId<>((short) 0x2003);
  public static final PropertyId<Short> IBEACON_UUID                              = new PropertyId<>((short) 0x2004);
  public static final PropertyId<Short> IBEACON_MOTION_UUID                       = new PropertyId<>((short) 0x2005);
  public static final PropertyId<Short> IBEACON_MAJOR                             = new PropertyId<>((short) 0x2006);
  public static final PropertyId<Short> IBEACON_MINOR                             = new PropertyId<>((short) 0x2007);
  public static final PropertyId<Short> IBEACON_SECURE_UUID_ROTATION_PERIOD_SCALER= new PropertyId<>((short) 0x200F);
  public static final PropertyId<Short> IBEACON_SECURE_UUID_ENABLE                = new PropertyId<>((short) 0x2010);
  public static final PropertyId<Short> IBEACON_MOTION_UUID_ENABLE                = new PropertyId<>((short) 0x2011);

  /**
   * Indoor (0x3000) and telemetry (0x3010) share the same four low-nibble offsets: MAC, TX power,
   * enable, interval. For example, TELEMETRY_EN = 0x3010 + 2 = 0x3012.
   */
  public static final PropertyId<Short> INDOOR_MAC                                = new PropertyId<>((short) 0x3000);
  public static final PropertyId<Short> INDOOR_TX_POWER                           = new PropertyId<>((short) 0x3001);
  public static final PropertyId<Short> INDOOR_EN                                 = new PropertyId<>((short) 0x3002);
  public static final PropertyId<Short> INDOOR_ADVERTISING_INTERVAL               = new PropertyId<>((short) 0x3003);

  public static final PropertyId<Short> TELEMETRY_MAC                             = new PropertyId<>((short) 0x3010);
  public static final PropertyId<Short> TELEMETRY_TX_POWER                        = new PropertyId<>((short) 0x3011);
  public static final PropertyId<Short> TELEMETRY_EN                              = new PropertyId<>((short) 0x3012);
  public static final PropertyId<Short> TELEMETRY_ADVERTISING_INTERVAL            = new PropertyId<>((short) 0x3013);

  /**
   * Authentication ids start at 0x8000, which cast to short is -32768 in Java. Any code that
   * compares or prints these ids as signed numbers therefore sees negatives for the whole group;
   * 0x8005, for instance, is -32763. PacketAuthenticator uses them in this order: write 0x8001,
   * read 0x8002, write 0x8003, read 0x8000, write 0x8004, read 0x8005.
   */
  public static final PropertyId<Short> REMOTE_CHECKS_CURRENT_AUTH_LEVEL          = new PropertyId<>((short) 0x8000);
  public static final PropertyId<Short> REMOTE_SENDS_AUTH_LEVEL_REQUEST           = new PropertyId<>((short) 0x8001);
  public static final PropertyId<Short> REMOTE_GETS_LOCAL_CHALLENGE               = new PropertyId<>((short) 0x8002);
  public static final PropertyId<Short> REMOTE_SENDS_LOCAL_CHALLENGE_RESPONSE     = new PropertyId<>((short) 0x8003);
  public static final PropertyId<Short> REMOTE_SENDS_REM_CHALLENGE                = new PropertyId<>((short) 0x8004);
  public static final PropertyId<Short> REMOTE_GETS_REM_CHALLENGE_RESPONSE        = new PropertyId<>((short) 0x8005);

  /**
   * The configuration service ids continue the 0x10xx range at 0x1020–0x1022, above the per-frame
   * Eddystone TX power ids.
   */
  public static final PropertyId<Short> EDDYSTONE_CONFIGURATION_SERVICE_ENABLE             = new PropertyId<>((short) 0x1020);
  public static final PropertyId<Short> EDDYSTONE_CONFIGURATION_SERVICE_LOCK_CODE          = new PropertyId<>((short) 0x1021);
  public static final PropertyId<Short> EDDYSTONE_CONFIGURATION_SERVICE_MODIFIED_FLAG      = new PropertyId<>((short) 0x1022);

  /**
   * NFC records take consecutive ids, record k at 0x00BF + k, so NFC_DATA_RECORD_3 is 0x00C2.
   */
  public static final PropertyId<Short> NFC_DATA_RECORD_1                             = new PropertyId<>((short) 0x00C0);
  public static final PropertyId<Short> NFC_DATA_RECORD_2                             = new PropertyId<>((short) 0x00C1);
  public static final PropertyId<Short> NFC_DATA_RECORD_3                             = new PropertyId<>((short) 0x00C2);
  public static final PropertyId<Short> NFC_DATA_RECORD_4                             = new PropertyId<>((short) 0x00C3);


  /**
   * These two fill 0x009A and 0x009B in the 0x0080 block, between BATTERY_PERCENTAGE_VALUE
   * (0x0099) and PRESSURE_VALUE (0x009C).
   */
  public static final PropertyId<Short> SHAKE_TO_CONFIGURE_ENABLE                     = new PropertyId<>((short) 0x009A);
  public static final PropertyId<Short> AUTOCONNECT_ENABLE                            = new PropertyId<>((short) 0x009B);

  /**
   * Storage ids are consecutive from 0x3040 to 0x3045, above the indoor and telemetry groups in
   * 0x30xx.
   */
  public static final PropertyId<Short> ESTISTORAGE_CMD                            = new PropertyId<>((short) 0x3040);
  public static final PropertyId<Short> ESTISTORAGE_SIZE                           = new PropertyId<>((short) 0x3041);
  public static final PropertyId<Short> ESTISTORAGE_MAX_SIZE                       = new PropertyId<>((short) 0x3042);
  public static final PropertyId<Short> ESTISTORAGE_POINTER_POSITION               = new PropertyId<>((short) 0x3043);
  public static final PropertyId<Short> ESTISTORAGE_DATA_CHUNK                     = new PropertyId<>((short) 0x3044);
  public static final PropertyId<Short> ESTISTORAGE_DATA_TYPE                      = new PropertyId<>((short) 0x3045);

  /**
   * Mesh ids are 0x3081 and 0x3083–0x3089. No constant in this class uses 0x3080 or 0x3082.
   */
  public static final PropertyId<Short> MESH_ENABLE                               = new PropertyId<>((short) 0x3081);
  public static final PropertyId<Short> MESH_NET_ID                               = new PropertyId<>((short) 0x3083);
  public static final PropertyId<Short> MESH_SETTINGS_VERSION                     = new PropertyId<>((short) 0x3084);
  public static final PropertyId<Short> MESH_NET_KEY                              = new PropertyId<>((short) 0x3085);
  public static final PropertyId<Short> MESH_HOP_COUNT                            = new PropertyId<>((short) 0x3086);
  public static final PropertyId<Short> MESH_SETTINGS_LIST                        = new PropertyId<>((short) 0x3087);
  public static final PropertyId<Short> MESH_FIRMWARE_SYNC_ENABLE                 = new PropertyId<>((short) 0x3088);
  public static final PropertyId<Short> MESH_FIRMWARE_PROPAGATE_CMD               = new PropertyId<>((short) 0x3089);
}
