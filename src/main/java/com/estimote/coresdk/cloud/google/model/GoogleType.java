/*
 * Beacon type tags paired with the lowercase text used in JSON, plus lookup from that text.
 */
package com.estimote.coresdk.cloud.google.model;

import static com.estimote.coresdk.common.internal.utils.Preconditions.checkNotNull;

public enum GoogleType {
    TYPE_UNSPECIFIED("type_unspecified"),
    EDDYSTONE("eddystone"),
    IBEACON("ibeacon"),
    ALTBEACON("altbeacon"),
    EDDYSTONE_EID("eddystone_eid");

    public final String text;

    private GoogleType(String text) {
        this.text = text;
    }

    /**
     * Matches case-sensitively, so unknown text such as "EDDYSTONE" in capitals yields
     * TYPE_UNSPECIFIED rather than an error; null is rejected.
     */
    public static GoogleType fromString(String typeString) {
        checkNotNull(typeString, "typeString == null");

        for (GoogleType googleType : GoogleType.values()) {
            if (typeString.equals(googleType.text)) {
                return googleType;
            }
        }

        return TYPE_UNSPECIFIED;
    }

    /**
     * Returns the wire text, for example "eddystone_eid", not the constant name.
     */
    @Override
    public String toString() {
        return this.text;
    }
}
