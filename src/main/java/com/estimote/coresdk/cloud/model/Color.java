/*
 * Lists beacon colors, each with a display text that toString returns and fromString matches
 * against.
 */
package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.common.internal.utils.Preconditions;

/**
 * Enum with beacons colors
 */
public enum Color {
    UNKNOWN("Unknown"),
    MINT_COCKTAIL("Mint Cocktail"),
    ICY_MARSHMALLOW("Icy Marshmallow"),
    BLUEBERRY_PIE("Blueberry Pie"),
    SWEET_BEETROOT("Sweet Beetroot"),
    CANDY_FLOSS("Candy Floss"),
    LEMON_TART("Lemon Tart"),
    VANILLA_JELLO("Vanilla Jello"),
    LIQUORICE_SWIRL("Liquorice Swirl"),
    WHITE("White"),
    TRANSPARENT("Transparent");

    public final String text;

    Color(String text) {
        this.text = text;
    }

    /**
     * Scans the constants in order and compares the exact, case-sensitive text. For example,
     * "Lemon Tart" gives LEMON_TART, while "lemon tart" or any unknown string gives UNKNOWN. A
     * null argument is passed to Preconditions.checkNotNull before the scan.
     */
    public static Color fromString(String colorString) {
        Preconditions.checkNotNull(colorString, "colorString == null");
        for (Color color : Color.values()) {
            if (colorString.equals(color.text)) {
                return color;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return text;
    }
}
