/*
 * Tracks which scans are active and, for each scan result, pulls out the telemetry records, orders
 * them strongest signal first and uploads them when the cloud session is authorized. Scan IDs are
 * kept in a set, so both query methods report true while at least one started scan has not been
 * stopped. process returns the sorted list whether or not it was uploaded.
 */
package com.estimote.sdk.telemetry.internal;

import com.estimote.sdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.sdk.cloud.model.Telemetry;
import com.estimote.sdk.connection.internal.PacketType;
import com.estimote.sdk.service.internal.BeaconScanner;
import com.estimote.sdk.telemetry.EstimoteTelemetry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TelemetryObserver {

    /**
     * Orders by descending RSSI: a record at -50 comes before one at -80, and equal values compare
     * as 0.
     */
    private static final Comparator<EstimoteTelemetry> RSSI_COMPARATOR = new Comparator<EstimoteTelemetry>() {
        @Override
        public int compare(EstimoteTelemetry lhs, EstimoteTelemetry rhs) {
            return rhs.rssi < lhs.rssi ? -1 : (rhs.rssi == lhs.rssi ? 0 : 1);
        }
    };

    /**
     * A set, so starting the same scan ID twice and stopping it once leaves it inactive.
     */
    private final Set<String> scanIdentifiers = new HashSet<>();
    private final Map<String, EstimoteTelemetry> processedTelemetries = new HashMap<>();

    public void scanStart(String scanId) {
        scanIdentifiers.add(scanId);
    }

    public void scanStop(String scanId) {
        scanIdentifiers.remove(scanId);
    }

    public boolean isObserving() {
        return !scanIdentifiers.isEmpty();
    }

    public boolean isRanging() {
        return !scanIdentifiers.isEmpty();
    }

    public List<EstimoteTelemetry> process(BeaconScanner.SingleScan singleScan) {
        List<EstimoteTelemetry> telemetries = singleScan.getBeaconsOfType(PacketType.TELEMETRY);
        // Sorts the list object returned by the scan in place, then uploads and returns that same
        // list.
        Collections.sort(telemetries, RSSI_COMPARATOR);

        // Upload is skipped for an empty list and when there is neither a login nor an auth token.
        if (!telemetries.isEmpty() && InternalEstimoteCloud.isLoggedInOrUsingAuthToken()) {
            List<Telemetry> cloudTelemetries = new ArrayList<>();
            for (EstimoteTelemetry estimoteTelemetry : telemetries) {
                cloudTelemetries.add(convert(estimoteTelemetry));
            }
            InternalEstimoteCloud.getInstance().updateTelemetry(cloudTelemetries);
        }

        return telemetries;
    }

    /**
     * Maps an EstimoteTelemetry onto the cloud model, turning each Duration into milliseconds with
     * its TimeUnit; for example 5 MINUTES becomes 300000.
     */
    private Telemetry convert(EstimoteTelemetry estimoteTelemetry) {
        Telemetry telemetry = new Telemetry();
        telemetry.identifier = estimoteTelemetry.deviceId;
        telemetry.acceleration = estimoteTelemetry.accelerometer;
        // Unboxing here needs these Double fields non-null; a record completed by the parser
        // always has them, since subframe B sets all three.
        telemetry.ambientLight = estimoteTelemetry.ambientLight.floatValue();
        telemetry.batteryVoltage = estimoteTelemetry.batteryVoltage.floatValue();
        telemetry.magneticField = estimoteTelemetry.magnetometer;
        telemetry.temperature = estimoteTelemetry.temperature.floatValue();

        telemetry.motion = new Telemetry.Motion();
        telemetry.motion.currentState = estimoteTelemetry.motionState;
        telemetry.motion.currentStateDuration =
                estimoteTelemetry.motionDuration.unit.toMillis(estimoteTelemetry.motionDuration.value);
        telemetry.motion.previousStateDuration =
                estimoteTelemetry.previousMotionDuration.unit.toMillis(estimoteTelemetry.previousMotionDuration.value);

        telemetry.uptime = estimoteTelemetry.uptime.unit.toMillis(estimoteTelemetry.uptime.value);

        telemetry.warnings = new Telemetry.Warnings();
        telemetry.warnings.applicationError = estimoteTelemetry.applicationError;
        telemetry.warnings.rtcError = estimoteTelemetry.rtcError;
        return telemetry;
    }

}
