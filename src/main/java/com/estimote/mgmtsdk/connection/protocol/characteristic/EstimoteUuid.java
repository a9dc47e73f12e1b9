package com.estimote.mgmtsdk.connection.protocol.characteristic;

import java.util.UUID;

/**
 * GATT services and characteristics of beacons that speak the characteristic protocol (one
 * characteristic per setting), and the authentication service nearables share with them.
 *
 * The values are this project's own choice; a device stand-in must expose the same ones. They
 * follow one pattern: 5E7A{service}{characteristic}-0C4D-4B1E-9A3F-6D2E8B1C7F40, where the service
 * is one hex digit (1 estimote, 2 version, 3 auth, 4 cloud auth, 5 OTA) and the characteristic
 * three (000 for the service itself).
 */
public final class EstimoteUuid {

  /**
   * Each service takes x000 and its characteristics count up from x001. A new constant needs the
   * next unused number in its service's range, or two constants would share a UUID and collide as
   * map keys.
   */
  public static final UUID ESTIMOTE_SERVICE = uuid(0x1000);
  public static final UUID UUID_NORMAL_CHAR = uuid(0x1001);
  public static final UUID UUID_MOTION_CHAR = uuid(0x1002);
  public static final UUID MAJOR_CHAR = uuid(0x1003);
  public static final UUID MINOR_CHAR = uuid(0x1004);
  public static final UUID BATTERY_CHAR = uuid(0x1005);
  public static final UUID POWER_CHAR = uuid(0x1006);
  public static final UUID TEMP_CHAR = uuid(0x1007);
  public static final UUID ACCELEROMETER_STATE_CHAR = uuid(0x1008);
  public static final UUID ACCELEROMETER_COUNTER_CHAR = uuid(0x1009);
  public static final UUID ADVERTISING_INTERVAL_CHAR = uuid(0x100A);
  public static final UUID SERVICE_CONFIGURATION_CHAR = uuid(0x100B);
  public static final UUID EDDYSTONE_UID_NAMESPACE_CHAR = uuid(0x100C);
  public static final UUID EDDYSTONE_UID_INSTANCE_CHAR = uuid(0x100D);
  public static final UUID EDDYSTONE_URL_CHAR = uuid(0x100E);
  public static final UUID REAL_ID = uuid(0x100F);

  public static final UUID VERSION_SERVICE = uuid(0x2000);
  public static final UUID SOFTWARE_VERSION_CHAR = uuid(0x2001);
  public static final UUID HARDWARE_VERSION_CHAR = uuid(0x2002);

  public static final UUID AUTH_SERVICE = uuid(0x3000);
  public static final UUID AUTH_SEED_CHAR = uuid(0x3001);
  public static final UUID AUTH_VECTOR_CHAR = uuid(0x3002);

  public static final UUID CLOUD_AUTH_SERVICE = uuid(0x4000);
  public static final UUID CLOUD_AUTH_LEVEL_CHAR = uuid(0x4001);
  public static final UUID CLOUD_AUTH_CHALLENGE_CHAR = uuid(0x4002);
  public static final UUID CLOUD_AUTH_VECTOR_CHANGE_CHAR = uuid(0x4003);

  public static final UUID OTA_SERVICE = uuid(0x5000);
  public static final UUID OTA_COMMAND = uuid(0x5001);
  public static final UUID OTA_RESPONSE = uuid(0x5002);
  public static final UUID OTA_DATA = uuid(0x5003);

  private EstimoteUuid() {
  }

  /**
   * Formats id as four uppercase hex digits in the first group, so uuid(0x100A) gives
   * 5E7A100A-0C4D-4B1E-9A3F-6D2E8B1C7F40. Ids must stay within 0x0000 to 0xFFFF so that group
   * stays eight hex digits.
   */
  private static UUID uuid(int id) {
    return UUID.fromString(String.format("5E7A%04X-0C4D-4B1E-9A3F-6D2E8B1C7F40", id));
  }
}
