/*
 * Lists nearable properties, each with a numeric id kept as a short and a length in bytes.
 */
package com.estimote.mgmtsdk.connection.protocol.nearables;

public enum NearableProperty {
    BOOT_COMMIT_HASH(0, 0x10),
    BOOT_SOFTWARE_VERSION(0x14, 0x10),
    BOOT_COMPILATION_DATE(0x28, 11),
    BOOT_COMPILATION_TIME(0x37, 8),
    BOOT_ESTIMOTE_PROTOCOL_SOFTWARE_ID(0x43, 1),

    APP_COMMIT_HASH(0x50, 0x10),
    APP_SOFTWARE_VERSION(0x64, 0x10),
    APP_COMPILATION_DATE(120, 11),
    APP_COMPILATION_TIME(0x87, 8),
    APP_ESTIMOTE_PROTOCOL_SOFTWARE_ID(0x93, 1),
    HARDWARE_REVISION(160, 16),
    TX_POWER(0x114, 1),
    ADV_INT(0x119, 2),

    PUUID(0x11f, 16),
    MAJOR(0x133, 2),
    MINOR(0x139, 2),

    /**
     * AUTH_SEED and AUTH_VECTOR share the id 0xFFFF, so the id alone does not tell these two
     * apart.
     */
    AUTH_SEED(0xFFFF, 2),
    AUTH_VECTOR(0xFFFF, 2),

    MOTION_ONLY_ADV_EN(0x13f, 1),
    MODE_SEL(0x144, 1),

    EDDY_URL(0x149, 0x10);


    public final short id;
    public final int length;

    NearableProperty(int id, int length) {
        // The cast keeps the low 16 bits. Every listed id fits, and 0xFFFF, for example, becomes
        // -1 as a signed short.
        this.id = (short) id;
        this.length = length;
    }
}
