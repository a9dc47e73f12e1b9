/*
 * Runs Bluetooth LE scanning for the beacon service by wiring one scanning, one recognition and
 * one observation module into a pipeline. Raw advertisements arrive in onLeScan and go to the
 * recognition module. Recognized packets come back through onRecognized into the observation
 * module. Scan start, stop and error events go to the messenger. Each start call registers its
 * request with the observation module, recomputes scan parameters and filters, then starts
 * scanning. Stop calls remove the request, then either stop scanning when nothing stays active or
 * recompute the parameters.
 */
package com.estimote.coresdk.service;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.estimote.coresdk.common.internal.time.SystemTime;
import com.estimote.coresdk.observation.internal.analytics.AnalyticsManager;
import com.estimote.coresdk.observation.internal.module.ObservationModule;
import com.estimote.coresdk.observation.internal.module.ObservationModuleFactory;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.observation.region.mirror.MirrorRegion;
import com.estimote.coresdk.recognition.internal.module.RecognitionModule;
import com.estimote.coresdk.recognition.internal.module.RecognitionModuleFactory;
import com.estimote.coresdk.recognition.internal.parsers.UnparsedScanRecord;
import com.estimote.coresdk.recognition.packets.Packet;
import com.estimote.coresdk.recognition.packets.PacketType;
import android.bluetooth.le.ScanRecord;
import com.estimote.coresdk.scanning.bluetooth.adapters.BluetoothAdapterFactory;
import com.estimote.coresdk.scanning.internal.ThreadedHandler;
import com.estimote.coresdk.scanning.module.ScanningModule;
import com.estimote.coresdk.scanning.module.ScanningModuleFactory;
import com.estimote.coresdk.scanning.scheduling.AlarmManager;
import com.estimote.coresdk.scanning.scheduling.BluetoothScanSchedulerFactory;
import com.estimote.coresdk.scanning.scheduling.ScanPeriodData;

import java.util.concurrent.TimeUnit;

class EstimoteScanningStack implements ScanningStack, RecognitionModule.Listener, ScanningModule.Listener {

    private final BeaconServiceMessenger messenger;

    private final ObservationModule observationModule;
    private final RecognitionModule recognitionModule;
    private final ScanningModule scanningModule;

    /**
     * Values passed to ScanPeriodData are 1000 ms and 0 ms; updateScanParams uses this period
     * while anything is ranged or observed, and the constructor hands it to the scanning module as
     * its initial period.
     */
    private ScanPeriodData foregroundScanPeriod = new ScanPeriodData(
            TimeUnit.SECONDS.toMillis(1), TimeUnit.SECONDS.toMillis(0));
    /**
     * Values passed are 10000 ms and 30000 ms; updateScanParams uses this period when nothing is
     * ranged or observed, for example when only monitoring is registered.
     */
    private ScanPeriodData backgroundScanPeriod = new ScanPeriodData(
            TimeUnit.SECONDS.toMillis(10), TimeUnit.SECONDS.toMillis(30));

    EstimoteScanningStack(Context context,
                          BeaconServiceMessenger messenger,
                          ThreadedHandler scanHandler,
                          AlarmManager alarmManager,
                          AnalyticsManager analyticsManager) {
        this.messenger = messenger;

        observationModule = new ObservationModuleFactory().create(analyticsManager, messenger, new SystemTime());
        recognitionModule = new RecognitionModuleFactory().create();
        // The setters cannot have run yet, so the scanning module always starts with the default
        // foreground period.
        scanningModule = new ScanningModuleFactory().create(
                context,
                scanHandler,
                new SystemTime(),
                alarmManager,
                foregroundScanPeriod,
                new BluetoothAdapterFactory(),
                new BluetoothScanSchedulerFactory());

        // Registering this object as both listeners closes the loop; without it scan results and
        // recognized packets would reach no one.
        recognitionModule.setListener(this);
        scanningModule.setListener(this);
    }


    @Override
    public void setForegroundScanPeriod(ScanPeriodData scanPeriod) {
        // Only stores the value, so it takes effect at the next updateScanParams, which runs on
        // the next start or stop call that keeps scanning active.
        this.foregroundScanPeriod = scanPeriod;
    }


    @Override
    public void setBackgroundScanPeriod(ScanPeriodData scanPeriod) {
        this.backgroundScanPeriod = scanPeriod;
    }


    @Override
    public void setRegionExitExpiration(long regionExitExpiration) {
        observationModule.setRegionExitExpiration(regionExitExpiration);
    }


    /**
     * Chooses foreground timing when ranging or observing and background timing otherwise. Passes
     * along whether the device is inside any region, and refreshes the hardware filters so they
     * match the current registrations.
     */
    private void updateScanParams() {
        if (isRanging() || isObserving()) {
            scanningModule.updateScanParams(foregroundScanPeriod,
                    ScanningModule.ScanType.FOREGROUND,
                    observationModule.isInsideAnyRegion());
        } else {
            scanningModule.updateScanParams(backgroundScanPeriod,
                    ScanningModule.ScanType.BACKGROUND,
                    observationModule.isInsideAnyRegion());
        }
        scanningModule.updateFilters(observationModule.getHardwareFilters());
    }


    @Override
    public boolean isMonitoring() {
        return observationModule.isMonitoring();
    }


    @Override
    public void startMonitoring(BeaconRegion region) {
        // The region is registered before updateScanParams so that the choice of period and the
        // filters already include it.
        observationModule.setMonitoring(region);
        updateScanParams();
        scanningModule.startScanning();
    }


    @Override
    public void startMonitoring(MirrorRegion region) {
        observationModule.setMonitoring(region);
        updateScanParams();
        scanningModule.startScanning();
    }


    @Override
    public void stopMonitoring(String regionId) {
        observationModule.removeMonitoring(regionId);
        // Once the last registration is gone, scanning stops outright; otherwise parameters are
        // recomputed, which can drop to background timing when no ranging or observing remains.
        if (!observationModule.isActive()) {
            scanningModule.stopScanning();
        } else {
            updateScanParams();
        }
    }


    @Override
    public boolean isRanging() {
        return observationModule.isRanging();
    }


    @Override
    public void startRanging(BeaconRegion region) {
        observationModule.setRanging(region);
        updateScanParams();
        scanningModule.startScanning();
    }


    @Override
    public void startRanging(MirrorRegion region) {
        observationModule.setRanging(region);
        updateScanParams();
        scanningModule.startScanning();
    }


    @Override
    public void stopRanging(String regionId) {
        // Unlike the other stop methods, parameters are recomputed before the active check, so
        // they are updated even when scanning is about to stop.
        observationModule.removeRanging(regionId);
        updateScanParams();

        if (!observationModule.isActive()) {
            scanningModule.stopScanning();
        }
    }


    @Override
    public boolean isObserving() {
        return observationModule.isObserving();
    }


    @Override
    public void startObserving(PacketType packetType) {
        observationModule.setObserving(packetType);
        updateScanParams();
        scanningModule.startScanning();
    }


    @Override
    public void stopObserving(PacketType packetType) {
        observationModule.removeObserving(packetType);
        if (!observationModule.isActive()) {
            scanningModule.stopScanning();
        } else {
            updateScanParams();
        }
    }


    @Override
    public boolean isActive() {
        return observationModule.isActive();
    }


    @Override
    public void stopAll() {
        // Clears every registration and stops scanning without recomputing parameters; the next
        // start call recomputes them.
        observationModule.stopAll();
        scanningModule.stopScanning();
    }


    @Override
    public void wakeup() {
        scanningModule.wakeup();
    }


    @Override
    public void destroy() {
        observationModule.destroy();
        scanningModule.destroy();
    }


    @Override
    public void pause() {
        // Registrations stay in the observation module, so resume restarts scanning with the
        // parameters last set.
        scanningModule.stopScanning();
    }


    @Override
    public void resume() {
        scanningModule.startScanning();
    }

    // -----
    // RecognitionModule.Listener
    // -----

    @Override
    public void onRecognized(Packet packet, long millis) {
        observationModule.onFound(packet, millis);
    }

    // -----
    // ScanningModule.Listener
    // -----

    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice,
                         int rssi,
                         ScanRecord scanRecord,
                         long timestampMillis) {
        // Each advertisement is wrapped with its device, signal strength and timestamp before
        // recognition; results come back asynchronously through onRecognized.
        recognitionModule.recognize(
                new UnparsedScanRecord(bluetoothDevice, rssi, scanRecord, timestampMillis));
    }


    @Override
    public void onScanCycleCompleted() {
        // Lets the observation module act at the end of every scan cycle, separately from
        // individual packets.
        observationModule.onScanCycleCompleted();
    }


    @Override
    public void onScanStarted() {
        // Scan state changes are reported to service clients only through the messenger.
        messenger.sendScanStarted();
    }


    @Override
    public void onScanStopped() {
        messenger.sendScanStopped();
    }


    @Override
    public void onError(int errorType) {
        // The error type is forwarded unchanged.
        messenger.sendError(errorType);
    }
}
