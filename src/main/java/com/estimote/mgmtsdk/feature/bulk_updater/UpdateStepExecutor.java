/*
 * Runs the configured update steps in order over one device connection, starting each step only
 * from the previous step's success callback. setConfiguration must run before executeAllSteps,
 * because it builds the step list (connect, optional settings, optional firmware, disconnect) and
 * creates the retry policy. When a step fails, the executor asks the provider for a connection
 * again and reruns the whole sequence while the retry policy allows it; otherwise the failure goes
 * to the caller.
 */
package com.estimote.mgmtsdk.feature.bulk_updater;

import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.api.DeviceConnection;
import com.estimote.mgmtsdk.connection.api.DeviceConnectionProvider;
import com.estimote.mgmtsdk.connection.protocol.DefaultRetryPolicy;
import com.estimote.mgmtsdk.connection.protocol.RetryPolicy;

import java.util.Iterator;
import java.util.LinkedList;

class UpdateStepExecutor {

    /**
     * A single shared cursor over steps that executeAllSteps resets, so only one device can be run
     * at a time.
     */
    private Iterator<UpdateStep> iterator;
    private LinkedList<UpdateStep> steps;
    private RetryPolicy retryPolicy;
    private int retryCount;

    UpdateStepExecutor() {
        this.steps = new LinkedList<>();
    }

    int getSize() {
        return steps.size();
    }

    void addStep(UpdateStep updateStep) {
        steps.add(updateStep);
    }

    /**
     * The count is kept so that the policy can be rebuilt with the same limit after a full
     * success.
     */
    void setRetryCount(int maxRetryCount) {
        this.retryCount = maxRetryCount;
        retryPolicy = new DefaultRetryPolicy(retryCount);
    }

    void executeAllSteps(final ConfigurableDevice configurableDevice,
                         final DeviceConnectionProvider connectionProvider,
                         final UpdateStep.Callback callback) {
        final DeviceConnection connection = connectionProvider.getConnection(configurableDevice);
        iterator = steps.iterator();

        executeNextStep(connection, new Callback() {
            @Override
            public void onStepSuccess() {
                executeNextStep(connection, this);
            }

            @Override
            public void onStepFailed(DeviceConnectionException e) {
                // The shared policy counts attempts across restarts. It is reset only after every
                // step succeeds or when setConfiguration runs again.
                if (retryPolicy.shouldTryAgain(null)) {
                    // Restarts from the connect step with a new iterator over the same steps.
                    executeAllSteps(configurableDevice, connectionProvider, callback);
                } else {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onAllFinished() {
                // A fresh policy gives the next device the full retry budget.
                retryPolicy = new DefaultRetryPolicy(retryCount);
                callback.onSuccess();
            }
        });
    }

    /**
     * Runs one step and passes its outcome to the executor callback. On the success path that same
     * callback calls back in here, which chains the steps one after another.
     */
    private void executeNextStep(DeviceConnection connection, final Callback callback) {

        if (iterator.hasNext()) {
            iterator.next().execute(connection, new UpdateStep.Callback() {

                @Override
                public void onSuccess() {
                    callback.onStepSuccess();
                }

                @Override
                public void onFailure(DeviceConnectionException exception) {
                    callback.onStepFailed(exception);
                }
            });
        } else {
            callback.onAllFinished();
        }
    }

    void setConfiguration(BulkUpdaterConfiguration configuration) {
        // Clearing first keeps steps from piling up, since this runs once for every device.
        steps.clear();
        setRetryCount(configuration.getRetryCount());
        addStep(new ConnectUpdateStep());
        // Only a null map skips the settings step. For example, settings given with firmware off
        // yields connect, settings, disconnect.
        if (configuration.getCustomSettingsToWrite() != null) {
            addStep(new SettingsUpdateStep(configuration.getCustomSettingsToWrite()));
        }
        if (configuration.isWithFirmwareUpdate()) {
            addStep(new FirmwareUpdateStep());
        }
        addStep(new DisconnectUpdateStep());
    }

    interface Callback {
        void onStepSuccess();
        void onStepFailed(DeviceConnectionException exception);
        void onAllFinished();
    }
}
