/*
 * Declares the numeric ids of the device properties that the packet protocol reads and writes,
 * each wrapped in a PropertyId typed by Short. The ids are grouped by feature, and in several
 * groups the low bits pick a setting while the higher bits pick the feature or instance, so
 * related properties sit at fixed offsets from each other. Code in this package, such as
 * PacketAuthenticator, passes these constants to readProperty and writeProperty on a device
 * connection.
 */
package com.estimote.sdk.connection.internal.protocols.packet;

import com.estimote.sdk.connection.internal.protocols.PropertyId;

/**
 * Package-private, so only classes in this package can reach these ids; it declares no instance
 * members and only holds static constants.
 */
class DevicePropertyIds {

    /* Device configuration and version info */
    public final static PropertyId<Short> FEATURE_SET = new PropertyId<Short>((short) 0x00);
    /**
     * Version and feature info take the lowest ids, 0x00 up to 0x05, one per item with no gaps.
     */
    public final static PropertyId<Short> BOOTLOADER_VERSION = new PropertyId<Short>((short) 0x01);
    public final static PropertyId<Short> APPLICATION_VERSION = new PropertyId<Short>((short) 0x02);
    public final static PropertyId<Short> HARDWARE_VERSION = new PropertyId<Short>((short) 0x03);
    public final static PropertyId<Short> BOOTLOADER_GIT_COMMIT_HASH = new PropertyId<Short>((short) 0x04);
    public final static PropertyId<Short> APPLICATION_GIT_COMMIT_HASH = new PropertyId<Short>((short) 0x05);

    /* Advertising settings */
    public final static PropertyId<Short> ESTIMOTE_TX_POWER = new PropertyId<Short>((short) 0x80);
    public final static PropertyId<Short> ESTIMOTE_ADVERTISING_INTERVAL = new PropertyId<Short>((short) 0x81);
    public final static PropertyId<Short> TEMPERATURE_OFFSET = new PropertyId<Short>((short) 0x82);
    public final static PropertyId<Short> FLIP_TO_SLEEP_ENABLE = new PropertyId<Short>((short) 0x83);
    /**
     * Its id 0x95 lies outside the 0x80 to 0x84 run of this group and past the Estilog ids 0x93
     * and 0x94, so declaration order does not follow id order; check the whole class for
     * collisions before adding an id.
     */
    public final static PropertyId<Short> MOTION_ONLY_ADVERTISING = new PropertyId<Short>((short) 0x95);
    public final static PropertyId<Short> SMART_POWER_MODE_ENABLE = new PropertyId<Short>((short) 0x84);

    /* Sensor values */
    public final static PropertyId<Short> BATTERY_VOLTAGE_VALUE = new PropertyId<Short>((short) 0x85);
    /**
     * Likewise 0x99 breaks the 0x85 to 0x87 run of the sensor ids around it.
     */
    public final static PropertyId<Short> BATTERY_PERCENTAGE_VALUE = new PropertyId<Short>((short) 0x99);
    public final static PropertyId<Short> TEMPERATURE_VALUE = new PropertyId<Short>((short) 0x86);
    public final static PropertyId<Short> AMBIENT_LIGHT_VALUE = new PropertyId<Short>((short) 0x87);

    /* Dark to sleep and motion flags */
    public final static PropertyId<Short> DARK_TO_SLEEP_ENABLE = new PropertyId<Short>((short) 0x88);
    /**
     * These four take 0x88 to 0x8b in order, right after the sensor ids; 0x8c to 0x8e are not
     * declared in this class.
     */
    public final static PropertyId<Short> DARK_TO_SLEEP_THRESHOLD = new PropertyId<Short>((short) 0x89);
    public final static PropertyId<Short> MOTION_DETECTION_ENABLE = new PropertyId<Short>((short) 0x8a);
    public final static PropertyId<Short> MOTION_STATE = new PropertyId<Short>((short) 0x8b);

    /* RTC and Time */
    public final static PropertyId<Short> UPTIME_IN_SECONDS = new PropertyId<Short>((short) 0x8f);
    /**
     * The time ids 0x8f and 0x90 are followed by the scheduled advertising ids 0x91 and 0x92,
     * which are declared further down.
     */
    public final static PropertyId<Short> UTC_TIME_IN_SECONDS = new PropertyId<Short>((short) 0x90);

    /* Estilog */
    public final static PropertyId<Short> ESTILOG_EVENT = new PropertyId<Short>((short) 0x93);
    public final static PropertyId<Short> ESTILOG_EVENT_COUNT = new PropertyId<Short>((short) 0x94);

    /* Estigpio */
    public final static PropertyId<Short> ESTIGPIO_NUMBER_0_CONFIG = new PropertyId<Short>((short) 0xB0);
    /**
     * Each pin config id is 0xB0 plus the pin number, so pin 2 gives 0xB2; port data and interrupt
     * enable jump ahead to 0xB8 and 0xB9.
     */
    public final static PropertyId<Short> ESTIGPIO_NUMBER_1_CONFIG = new PropertyId<Short>((short) 0xB1);
    public final static PropertyId<Short> ESTIGPIO_NUMBER_2_CONFIG = new PropertyId<Short>((short) 0xB2);
    public final static PropertyId<Short> ESTIGPIO_NUMBER_3_CONFIG = new PropertyId<Short>((short) 0xB3);
    public final static PropertyId<Short> ESTIGPIO_PORT_DATA = new PropertyId<Short>((short) 0xB8);
    public final static PropertyId<Short> ESTIGPIO_INTERRUPT_ENABLE = new PropertyId<Short>((short) 0xB9);

    /* Scheduled advertising */
    public final static PropertyId<Short> SCHEDULED_ADVERTISING_ENABLE = new PropertyId<Short>((short) 0x91);
    public final static PropertyId<Short> SCHEDULED_ADVERTISING_PERIOD = new PropertyId<Short>((short) 0x92);

    /* Generic Advertiser instances */
    public final static PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_0_ENABLE = new PropertyId<Short>((short) 0x100);
    /**
     * Generic advertiser ids put the instance above the low byte, as 0x100 times the instance
     * number plus one, and the setting in the low byte: 0 enable, 1 TX power, 2 interval, 3 data.
     * For example, instance 1 interval is 0x200 + 2 = 0x202.
     */
    public final static PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_0_TX_POWER = new PropertyId<Short>((short) 0x101);
    public final static PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_0_ADVERTISING_INTERVAL = new PropertyId<Short>((short) 0x102);
    public final static PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_0_ADVERTISING_DATA = new PropertyId<Short>((short) 0x103);

    public final static PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_1_ENABLE = new PropertyId<Short>((short) 0x200);
    public final static PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_1_TX_POWER = new PropertyId<Short>((short) 0x201);
    public final static PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_1_ADVERTISING_INTERVAL = new PropertyId<Short>((short) 0x202);
    public final static PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_1_ADVERTISING_DATA = new PropertyId<Short>((short) 0x203);

    public final static PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_2_ENABLE = new PropertyId<Short>((short) 0x300);
    public final static PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_2_TX_POWER = new PropertyId<Short>((short) 0x301);
    public final static PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_2_ADVERTISING_INTERVAL = new PropertyId<Short>((short) 0x302);
    public final static PropertyId<Short> GENERIC_ADVERTISER_INSTANCE_2_ADVERTISING_DATA = new PropertyId<Short>((short) 0x303);

    /* Eddystone */
    public final static PropertyId<Short> EDDYSTONE_MAC = new PropertyId<Short>((short) 0x1000);
    /**
     * Eddystone ids use the 0x1000 block: 0x1000 and 0x1001 name no frame type, each frame type
     * then gets enable, interval and data ids, and each frame's own TX power sits in 0x1010 to
     * 0x1012.
     */
    public final static PropertyId<Short> EDDYSTONE_TX_POWER = new PropertyId<Short>((short) 0x1001);

    public final static PropertyId<Short> EDDYSTONE_UID_ENABLE = new PropertyId<Short>((short) 0x1002);
    public final static PropertyId<Short> EDDYSTONE_UID_ADVERTISING_INTERVAL = new PropertyId<Short>((short) 0x1003);
    /**
     * UID takes 0x1002 to 0x1005 but its TX power is 0x1010, so its ids are not contiguous.
     */
    public final static PropertyId<Short> EDDYSTONE_UID_NAMESPACE_ID = new PropertyId<Short>((short) 0x1004);
    public final static PropertyId<Short> EDDYSTONE_UID_INSTANCE_ID = new PropertyId<Short>((short) 0x1005);
    public final static PropertyId<Short> EDDYSTONE_UID_TX_POWER = new PropertyId<Short>((short) 0x1010);

    public final static PropertyId<Short> EDDYSTONE_URL_ENABLE = new PropertyId<Short>((short) 0x1006);
    public final static PropertyId<Short> EDDYSTONE_URL_ADVERTISING_INTERVAL = new PropertyId<Short>((short) 0x1007);
    public final static PropertyId<Short> EDDYSTONE_URL_DATA = new PropertyId<Short>((short) 0x1008);
    /**
     * URL's TX power is 0x1011 and TLM's is 0x1012, following the UID, URL, TLM order of the
     * enable ids.
     */
    public final static PropertyId<Short> EDDYSTONE_URL_TX_POWER = new PropertyId<Short>((short) 0x1011);

    public final static PropertyId<Short> EDDYSTONE_TLM_ENABLE = new PropertyId<Short>((short) 0x1009);
    public final static PropertyId<Short> EDDYSTONE_TLM_ADVERTISING_INTERVAL = new PropertyId<Short>((short) 0x100A);
    public final static PropertyId<Short> EDDYSTONE_TLM_TX_POWER = new PropertyId<Short>((short) 0x1012);

    /* iBeacon */
    public final static PropertyId<Short> IBEACON_MAC = new PropertyId<Short>((short) 0x2000);
    /**
     * The iBeacon block at 0x2000 begins like the Eddystone block, with MAC at offset 0 and TX
     * power at 1, then enable at 2 and interval at 3.
     */
    public final static PropertyId<Short> IBEACON_TX_POWER = new PropertyId<Short>((short) 0x2001);
    public final static PropertyId<Short> IBEACON_ENABLE = new PropertyId<Short>((short) 0x2002);
    public final static PropertyId<Short> IBEACON_ADVERTISING_INTERVAL = new PropertyId<Short>((short) 0x2003);
    public final static PropertyId<Short> IBEACON_UUID = new PropertyId<Short>((short) 0x2004);
    public final static PropertyId<Short> IBEACON_MOTION_UUID = new PropertyId<Short>((short) 0x2005);
    public final static PropertyId<Short> IBEACON_MAJOR = new PropertyId<Short>((short) 0x2006);
    public final static PropertyId<Short> IBEACON_MINOR = new PropertyId<Short>((short) 0x2007);
    /**
     * Ids jump from 0x2007 to 0x200F here; 0x2008 to 0x200E are not declared in this class.
     */
    public final static PropertyId<Short> IBEACON_SECURE_UUID_ROTATION_PERIOD_SCALER = new PropertyId<Short>((short) 0x200F);
    public final static PropertyId<Short> IBEACON_SECURE_UUID_ENABLE = new PropertyId<Short>((short) 0x2010);
    public final static PropertyId<Short> IBEACON_MOTION_UUID_ENABLE = new PropertyId<Short>((short) 0x2011);
    
    /**
     * The indoor ids 0x3000 to 0x3003 and the telemetry ids 0x3010 to 0x3013 repeat the MAC, TX
     * power, enable, interval order of iBeacon, with the telemetry set offset by 0x10.
     */
    public final static PropertyId<Short> INDOOR_MAC = new PropertyId<Short>((short) 0x3000);
    public final static PropertyId<Short> INDOOR_TX_POWER = new PropertyId<Short>((short) 0x3001);
    public final static PropertyId<Short> INDOOR_EN = new PropertyId<Short>((short) 0x3002);
    public final static PropertyId<Short> INDOOR_ADVERTISING_INTERVAL = new PropertyId<Short>((short) 0x3003);
    
    public final static PropertyId<Short> TELEMETRY_MAC = new PropertyId<Short>((short) 0x3010);
    public final static PropertyId<Short> TELEMETRY_TX_POWER = new PropertyId<Short>((short) 0x3011);
    public final static PropertyId<Short> TELEMETRY_EN = new PropertyId<Short>((short) 0x3012);
    public final static PropertyId<Short> TELEMETRY_ADVERTISING_INTERVAL = new PropertyId<Short>((short) 0x3013);


    /* Remote management */
    public final static PropertyId<Short> REMOTE_CHECKS_CURRENT_AUTH_LEVEL = new PropertyId<Short>((short) 0x8000);
    /**
     * Ids from 0x8000 up exceed Short.MAX_VALUE, so the (short) cast hands PropertyId negative
     * values, for example 0x8001 becomes -32767. PacketAuthenticator uses all six of these in the
     * order 0x8001, 0x8002, 0x8003, 0x8000, 0x8004, 0x8005.
     */
    public final static PropertyId<Short> REMOTE_SENDS_AUTH_LEVEL_REQUEST = new PropertyId<Short>((short) 0x8001);
    public final static PropertyId<Short> REMOTE_GETS_LOCAL_CHALLENGE = new PropertyId<Short>((short) 0x8002);
    public final static PropertyId<Short> REMOTE_SENDS_LOCAL_CHALLENGE_RESPONSE = new PropertyId<Short>((short) 0x8003);
    public final static PropertyId<Short> REMOTE_SENDS_REM_CHALLENGE = new PropertyId<Short>((short) 0x8004);
    public final static PropertyId<Short> REMOTE_GETS_REM_CHALLENGE_RESPONSE = new PropertyId<Short>((short) 0x8005);
}
