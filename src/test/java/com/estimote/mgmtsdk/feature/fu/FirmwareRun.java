package com.estimote.mgmtsdk.feature.fu;

import com.estimote.coresdk.cloud.model.DeviceFirmware;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.api.DeviceConnection;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standins.device.Host;

/**
 * Firmware jobs of a connected device as an app runs them: the check's answer, and the update run
 * until it reports, with the DFU service the SDK starts run as Android runs started services.
 */
public final class FirmwareRun {

    /**
     * Static helpers only.
     */
    private FirmwareRun() {
    }

    /** "up to date X", "needs update X" (X: the cloud's firmware) or "error ...". */
    public static String check(DeviceConnection connection) {
        // An array, so the anonymous callback can write the answer the method returns.
        final String[] result = {null};
        connection.checkForFirmwareUpdate(new DeviceConnection.CheckFirmwareCallback() {
            @Override
            public void onDeviceUpToDate(DeviceFirmware firmware) {
                result[0] = "up to date " + firmware.software;
            }

            @Override
            public void onDeviceNeedsUpdate(DeviceFirmware firmware) {
                result[0] = "needs update " + firmware.software;
            }

            @Override
            public void onError(DeviceConnectionException e) {
                result[0] = "error " + e.getMessage();
            }
        });
        // Runs the host until any of the three callbacks has answered.
        Host.runUntil(() -> result[0] != null);
        return result[0];
    }

    public static Update update(DeviceConnection connection) {
        final Update update = new Update();
        connection.updateDevice(update);
        Host.runUntil(() -> {
            // The DFU work happens in a service the SDK starts, so started services are run on
            // every pass until the update answers.
            runStartedServices();
            return update.done;
        });
        return update;
    }

    /** Runs the services the app started (the DFU service), as Android would. */
    public static void runStartedServices() {
        try {
            standins.messaging.Host.runStartedServices(RuntimeEnvironment.getApplication());
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into a test failure, so callers need not declare it.
            throw new AssertionError(e);
        }
    }

    /** The update's phases in order, and its failure (null on success). */
    public static final class Update implements DeviceConnection.FirmwareUpdateCallback {
        public final List<String> phases = new ArrayList<>();
        public DeviceConnectionException failure;
        /**
         * Volatile, so a write from a callback thread is seen by the polling loop.
         */
        volatile boolean done;

        @Override
        public void onSuccess() {
            done = true;
        }

        @Override
        public void onProgress(float progress, String phase) {
            // Repeated progress for one phase is recorded once, but a phase that returns after
            // another is recorded again, e.g. A, A, B, A gives [A, B, A].
            if (phases.isEmpty() || !phases.get(phases.size() - 1).equals(phase)) {
                phases.add(phase);
            }
        }

        @Override
        public void onFailure(DeviceConnectionException e) {
            failure = e;
            // Set after failure, so the volatile write makes the failure visible once the loop
            // sees done.
            done = true;
        }

        @Override
        public String toString() {
            return (failure == null ? "success" : "failed: " + failure.getMessage()) + ", phases " + phases;
        }
    }
}
