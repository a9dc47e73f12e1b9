/*
 * Version parses version strings from the device and the cloud and compares them by their numbers.
 * Letter prefixes and trailing NUL characters are dropped, a missing part compares as zero, and
 * null parses to a version below any other.
 */
package com.estimote.mgmtsdk.feature.settings.mapping;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class VersionTest {

    @Test
    public void deviceAndCloudVersionStringsCompareByTheirNumbers() {
        // The device string carries the prefix A and three trailing NULs, and parses to major 3.
        Version device = Version.fromString("A3.2.0\0\0\0");
        assertEquals(3, device.major);
        // 3.2.0 equals Version(3, 2), so a missing patch counts as 0.
        assertEquals(0, device.compareTo(new Version(3, 2)));
        assertEquals("3.2.0", device.toString());
        assertEquals(0, Version.fromString(device.toString()).compareTo(device));

        // 13 beats 9 as a number, though "13" sorts before "9" as text.
        assertTrue(Version.fromString("4.13.2").compareTo(Version.fromString("4.9.0")) > 0);
        // B1.4 is above 1.3.1 on the minor part, 4 against 3.
        assertTrue(Version.fromString("B1.4").compareTo(new Version(1, 3, 1)) > 0);
        // The two-letter prefix SA is dropped too, leaving 1.0.0 equal to 1.0.
        assertTrue(Version.fromString("SA1.0.0").compareTo(new Version(1, 0)) == 0);
        // A version the cloud doesn't know is older than any the device reports.
        assertTrue(new Version(0, 1).compareTo(Version.fromString(null)) > 0);
    }
}
