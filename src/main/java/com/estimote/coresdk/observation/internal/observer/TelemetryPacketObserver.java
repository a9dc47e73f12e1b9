/*
 * Turns each scan cycle's Estimote telemetry packets into a callback list. process pulls them from
 * the SingleScan and sorts them strongest signal first. When the cloud client reports a login or
 * auth token, it also converts each packet to the cloud Telemetry model and sends the batch with
 * updateTelemetry. The same sorted list reaches the messenger's telemetry callbacks whether or not
 * an upload happened, and that includes an empty list.
 */
package com.estimote.coresdk.observation.internal.observer;

import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.cloud.model.Telemetry;
import com.estimote.coresdk.observation.internal.tracking.SingleScan;
import com.estimote.coresdk.recognition.packets.EstimoteTelemetry;
import com.estimote.coresdk.recognition.packets.PacketType;
import com.estimote.coresdk.service.BeaconServiceMessenger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class TelemetryPacketObserver implements PacketObserver {

    private static final Comparator<EstimoteTelemetry> RSSI_COMPARATOR = new Comparator<EstimoteTelemetry>() {
        @Override
        public int compare(EstimoteTelemetry lhs, EstimoteTelemetry rhs) {
            // Sorts by descending rssi: for lhs -50 and rhs -70, rhs < lhs gives -1, so the -50
            // packet comes first.
            return rhs.rssi < lhs.rssi ? -1 : (rhs.rssi == lhs.rssi ? 0 : 1);
        }
    };

    private final Map<String, EstimoteTelemetry> processedTelemetries = new HashMap<>();

    @Override
    public void process(SingleScan singleScan, BeaconServiceMessenger messenger) {
        //noinspection unchecked
        messenger.invokeTelemetryCallbacks(getTelemetries(singleScan));
    }

    private List<EstimoteTelemetry> getTelemetries(SingleScan singleScan) {
        List<EstimoteTelemetry> telemetries = singleScan.getBeaconsOfType(PacketType.ESTIMOTE_TELEMETRY);

        // Sorts in place the very list the SingleScan holds for this type, so the scan's own
        // stored order changes too.
        Collections.sort(telemetries, RSSI_COMPARATOR);

        // The empty check skips both the login query and an upload with nothing in it.
        if (!telemetries.isEmpty() && InternalEstimoteCloud.getInstance().isLoggedInOrUsingAuthToken()) {
            List<Telemetry> cloudTelemetries = new ArrayList<>();

            for (EstimoteTelemetry telemetry : telemetries) {
                cloudTelemetries.add(convertToCloudModel(telemetry));
            }

            InternalEstimoteCloud.getInstance().updateTelemetry(cloudTelemetries);
        }

        return telemetries;
    }

    private Telemetry convertToCloudModel(EstimoteTelemetry telemetry) {
        Telemetry cloudTelemetry = new Telemetry();
        cloudTelemetry.identifier = telemetry.deviceId;
        cloudTelemetry.acceleration = telemetry.accelerometer;
        cloudTelemetry.ambientLight = telemetry.ambientLight.floatValue();
        cloudTelemetry.batteryVoltage = telemetry.batteryVoltage;
        cloudTelemetry.magneticField = telemetry.magnetometer;
        cloudTelemetry.temperature = telemetry.temperature.floatValue();
        cloudTelemetry.motion = new Telemetry.Motion();
        cloudTelemetry.motion.currentState = telemetry.motionState;
        // Each duration is turned into seconds through its own unit, so packets that report in
        // different units end up comparable.
        cloudTelemetry.motion.currentStateDuration = telemetry.motionDuration.unit.toSeconds(telemetry.motionDuration.value);
        cloudTelemetry.motion.previousStateDuration = telemetry.previousMotionDuration.unit.toSeconds(telemetry.previousMotionDuration.value);
        cloudTelemetry.uptime = telemetry.uptime.unit.toSeconds(telemetry.uptime.value);
        cloudTelemetry.warnings = new Telemetry.Warnings();
        cloudTelemetry.warnings.applicationError = telemetry.applicationError;
        cloudTelemetry.warnings.rtcError = telemetry.rtcError;
        // Stamps the time of conversion, not the time the packet was received.
        cloudTelemetry.timestamp = System.currentTimeMillis();
        cloudTelemetry.pressure = telemetry.pressure.floatValue();

        return cloudTelemetry;
    }

}
