package com.estimote.coresdk.cloud.model;

/**
 * The transmit power levels a beacon offers, weakest first.
 */
public enum BroadcastingPower {
    /**
     * Declaration order sets the ordinals written to parcels, so new levels belong at the end.
     */
    LEVEL_1(-30),
    LEVEL_2(-20),
    LEVEL_3(-16),
    LEVEL_4(-12),
    LEVEL_5(-8),
    LEVEL_6(-4),
    LEVEL_7(0),
    LEVEL_8(4);

    public final int powerInDbm;

    BroadcastingPower(int powerInDbm) {
        this.powerInDbm = powerInDbm;
    }

    /** The level of exactly {@code powerInDbm}, or null when no level has it. */
    public static BroadcastingPower fromDbm(int powerInDbm) {
        // Exact match only: fromDbm(-10) returns null, not a nearby level.
        for (BroadcastingPower power : values()) {
            if (power.powerInDbm == powerInDbm) {
                return power;
            }
        }
        return null;
    }
}
