package com.estimote.coresdk.observation.region;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.observation.region.mirror.MirrorRegion;
import com.estimote.coresdk.observation.utils.Proximity;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.recognition.packets.Mirror;

/**
 * Helpers for regions: which packets a region holds, and how near a ranged beacon is.
 */
public final class RegionUtils {

    /** Path-loss exponent: the signal falls by 10 * n dB per tenfold distance; 2 in free space. */
    private static final double PATH_LOSS_EXPONENT = 2.0;

    private RegionUtils() {
    }

    /**
     * The decimal number {@code text} holds, or 0 when it holds none (e.g. a bootloader's "B1").
     */
    public static int parseInt(String text) {
        try {
            // A null text also throws NumberFormatException, so it gives 0 too.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A region's null UUID, major or minor matches any value. */
    public static boolean isBeaconInRegion(Beacon beacon, BeaconRegion region) {
        return (region.getProximityUUID() == null || region.getProximityUUID().equals(beacon.getProximityUUID()))
                && (region.getMajor() == null || region.getMajor() == beacon.getMajor())
                && (region.getMinor() == null || region.getMinor() == beacon.getMinor());
    }

    /** A region without a device id holds every mirror. */
    public static boolean isMirrorInRegion(Mirror mirror, MirrorRegion region) {
        return region.getDeviceId() == null || region.getDeviceId().equals(mirror.deviceId);
    }

    /**
     * Distance in metres from the power the beacon broadcasts as measured at 1 m and the RSSI read
     * here, by the log-distance path-loss model; negative when there was no reading.
     */
    private static double computeAccuracy(Beacon beacon) {
        // A non-negative RSSI or measured power counts as no reading.
        if (beacon.getRssi() >= 0 || beacon.getMeasuredPower() >= 0) {
            return -1;
        }
        // Power -59 at 1 m and RSSI -65 give 10^((-59 + 65) / 20) = 10^0.3 ≈ 2.0 m. A reading
        // stronger than the power gives under 1 m.
        return Math.pow(10, (beacon.getMeasuredPower() - beacon.getRssi()) / (10 * PATH_LOSS_EXPONENT));
    }

    /** IMMEDIATE within half a metre, NEAR within 3 m, FAR beyond; UNKNOWN with no reading. */
    public static Proximity computeProximity(Beacon beacon) {
        double accuracy = computeAccuracy(beacon);
        // Exactly 0.5 m is NEAR, and exactly 3.0 m is still NEAR.
        if (accuracy < 0) {
            return Proximity.UNKNOWN;
        } else if (accuracy < 0.5) {
            return Proximity.IMMEDIATE;
        } else if (accuracy <= 3.0) {
            return Proximity.NEAR;
        }
        return Proximity.FAR;
    }
}
