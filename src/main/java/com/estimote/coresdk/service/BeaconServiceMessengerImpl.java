/*
 * Bridges client requests and scan results between Android Messengers and BeaconService. Incoming
 * Messages reach handleMessage, which copies their code, data and replyTo and reposts the work
 * onto the ThreadedHandler. There each code is decoded and mapped to a BeaconService call, and the
 * replyTo is stored for later replies. Region requests store replyTo in a map keyed by region
 * identifier, and each scan type keeps one replyTo field. BeaconService later calls the invoke and
 * send methods, which build response Messages with the shared keys and send them to the stored
 * messenger. A RemoteException while sending is logged and not rethrown.
 */
package com.estimote.coresdk.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.observation.region.mirror.MirrorRegion;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.coresdk.recognition.packets.Eddystone;
import com.estimote.coresdk.recognition.packets.EstimoteLocation;
import com.estimote.coresdk.recognition.packets.EstimoteTelemetry;
import com.estimote.coresdk.recognition.packets.Mirror;
import com.estimote.coresdk.recognition.packets.Nearable;
import com.estimote.coresdk.scanning.internal.ThreadedHandler;
import com.estimote.coresdk.scanning.scheduling.ScanPeriodData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * As a Handler built with the implicit no-argument constructor, it receives Messages on the looper
 * of the thread that created it, and hands each one to handleMessage.
 */
class BeaconServiceMessengerImpl extends Handler implements BeaconServiceMessenger {

    /**
     * Wraps this handler, so Messages sent through the binder returned by getBinder arrive in
     * handleMessage.
     */
    private final Messenger messenger = new Messenger(this);
    /**
     * Holds the replyTo of the latest start request for each region identifier; a second start for
     * the same identifier replaces the first, so only the newer client gets results. Entries are
     * removed only by the two stop-monitoring codes.
     */
    private final Map<String, Messenger> regionMessengers;

    private ThreadedHandler handler;
    private BeaconService beaconService;

    /**
     * Each field holds the replyTo of the most recent matching start or register message, and a
     * later client overwrites it. Stop messages do not clear these fields.
     */
    private Messenger errorReplyTo;
    private Messenger eddystoneReplyTo;
    private Messenger nearableReplyTo;
    private Messenger telemetryReplyTo;
    private Messenger locationsReplyTo;
    private Messenger configurableDeviceReplyTo;
    private Messenger mirrorReplyTo;
    private Messenger scanStatusReplyTo;

    BeaconServiceMessengerImpl(ThreadedHandler handler, BeaconService beaconService) {
        this.handler = handler;
        this.beaconService = beaconService;
        this.regionMessengers = new HashMap<>();
    }

    @Override
    public void handleMessage(Message msg) {
        // Values are copied into finals before posting because Android recycles the Message once
        // handleMessage returns, so the Runnable must not read msg itself.
        final int what = msg.what;
        final Bundle bundle = msg.getData();
        final Messenger replyTo = msg.replyTo;
        // All decoding, the regionMessengers updates and the reply-field writes run inside this
        // Runnable on the ThreadedHandler, not on this Handler's own looper.
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (what) {
                    case MSG_START_BEACON_RANGING:
                        // Parcelable types from this library need a class loader set on the bundle
                        // before getParcelable can rebuild them from the parcel.
                        bundle.setClassLoader(BeaconRegion.class.getClassLoader());
                        BeaconRegion rangingBeaconRegion = bundle.getParcelable(REGION_KEY);

                        // A null region, such as one from a missing REGION_KEY, registers nothing
                        // and starts nothing; it is only logged.
                        if (rangingBeaconRegion != null) {
                            // The messenger is registered before ranging starts, so it is already
                            // in place when results for this identifier come back through
                            // invokeRangingCallbacks.
                            regionMessengers.put(rangingBeaconRegion.getIdentifier(), replyTo);
                            beaconService.startRanging(rangingBeaconRegion);
                        } else {
                            L.e("Unable to deserialize BeaconRegion when starting ranging.");
                        }
                        break;
                    case MSG_START_MIRROR_RANGING:
                        bundle.setClassLoader(BeaconRegion.class.getClassLoader());
                        MirrorRegion rangingMirrorRegion = bundle.getParcelable(REGION_KEY);

                        if (rangingMirrorRegion != null) {
                            regionMessengers.put(rangingMirrorRegion.getIdentifier(), replyTo);
                            beaconService.startRanging(rangingMirrorRegion);
                        } else {
                            L.e("Unable to deserialize MirroRegion when starting ranging.");
                        }
                        break;
                    case MSG_STOP_RANGING:
                        // Stopping needs only the identifier string, so no class loader is set
                        // here.
                        String rangingRegionId = bundle.getString(REGION_ID_KEY);
                        beaconService.stopRanging(rangingRegionId);
                        break;
                    case MSG_START_BEACON_MONITORING:
                        bundle.setClassLoader(BeaconRegion.class.getClassLoader());
                        BeaconRegion beaconRegion = bundle.getParcelable(REGION_KEY);
                        if (beaconRegion != null) {
                            regionMessengers.put(beaconRegion.getIdentifier(), replyTo);
                            beaconService.startMonitoring(beaconRegion);
                        } else {
                            L.e("Unable to deserialize BeaconRegion when starting monitoring.");
                        }
                        break;
                    // Both stop codes share one path: the reply messenger for the identifier is
                    // dropped first, then monitoring is stopped in the service.
                    case MSG_STOP_MONITORING:
                    case MSG_STOP_MIRROR_MONITORING:
                        String regionId = bundle.getString(REGION_ID_KEY);
                        regionMessengers.remove(regionId);
                        beaconService.stopMonitoring(regionId);
                        break;
                    case MSG_START_MIRROR_MONITORING:
                        bundle.setClassLoader(MirrorRegion.class.getClassLoader());
                        MirrorRegion mirrorRegion = bundle.getParcelable(REGION_KEY);
                        if (mirrorRegion != null) {
                            regionMessengers.put(mirrorRegion.getIdentifier(), replyTo);
                            beaconService.startMonitoring(mirrorRegion);
                        } else {
                            L.e("Unable to deserialize MirrorRegion when starting monitoring.");
                        }
                        break;
                    // Each scan type follows the same pattern: start stores replyTo as that type's
                    // only recipient and starts the scan, and stop only stops the scan.
                    case MSG_START_EDDYSTONE_SCANNING:
                        eddystoneReplyTo = replyTo;
                        beaconService.startEddystoneScanning();
                        break;
                    case MSG_STOP_EDDYSTONE_SCANNING:
                        beaconService.stopEddystoneScanning();
                        break;
                    case MSG_START_NEARABLE_SCANNING:
                        nearableReplyTo = replyTo;
                        beaconService.startNearableScanning();
                        break;
                    case MSG_STOP_NEARABLE_SCANNING:
                        beaconService.stopNearableScanning();
                        break;
                    case MSG_START_TELEMETRY_SCANNING:
                        telemetryReplyTo = replyTo;
                        beaconService.startTelemetryScanning();
                        break;
                    case MSG_STOP_TELEMETRY_SCANNING:
                        beaconService.stopTelemetryScanning();
                        break;
                    case MSG_START_CONFIGURABLE_DEVICES_SCANNING:
                        configurableDeviceReplyTo = replyTo;
                        beaconService.startConfigurableDevicesScanning();
                        break;
                    case MSG_STOP_CONFIGURABLE_DEVICES_SCANNING:
                        beaconService.stopConfigurableDevicesScanning();
                        break;
                    case MSG_START_LOCATION_SCANNING:
                        locationsReplyTo = replyTo;
                        beaconService.startLocationScanning();
                        break;
                    case MSG_STOP_LOCATION_SCANNING:
                        beaconService.stopLocationScanning();
                        break;
                    case MSG_START_MIRROR_SCANNING:
                        mirrorReplyTo = replyTo;
                        beaconService.startMirrorScanning();
                        break;
                    case MSG_STOP_MIRROR_SCANNING:
                        beaconService.stopMirrorScanning();
                        break;
                    // Only records the listener; sendError reads it later, and a message without
                    // replyTo stores null and so silences error reports.
                    case MSG_REGISTER_ERROR_LISTENER:
                        errorReplyTo = replyTo;
                        break;
                    case MSG_SET_FOREGROUND_SCAN_PERIOD:
                        // The ScanPeriodData is passed to the service as read, including null when
                        // SCAN_PERIOD_KEY is absent.
                        bundle.setClassLoader(ScanPeriodData.class.getClassLoader());
                        ScanPeriodData foregroundScanPeriodData = bundle.getParcelable(SCAN_PERIOD_KEY);
                        beaconService.setForegroundScanPeriod(foregroundScanPeriodData);
                        break;
                    case MSG_SET_BACKGROUND_SCAN_PERIOD:
                        bundle.setClassLoader(ScanPeriodData.class.getClassLoader());
                        ScanPeriodData backgroundScanPeriodData = bundle.getParcelable(SCAN_PERIOD_KEY);
                        beaconService.setBackgroundScanPeriod(backgroundScanPeriodData);
                        break;
                    case MSG_REGISTER_SCAN_STATUS_LISTENER:
                        // A register message with no replyTo stores null, after which
                        // sendScanStarted and sendScanStopped send nothing.
                        scanStatusReplyTo = replyTo;

                        //in case scan was already started, trigger MSG_SCAN_STARTED message.
                        if(scanStatusReplyTo != null && beaconService.isActive()) {
                            try {
                                scanStatusReplyTo.send(Message.obtain(null, MSG_SCAN_STARTED));
                            } catch (RemoteException e) {
                                L.e("Unable to send start scan message to listener", e);
                            }
                        }
                        break;
                    case MSG_SET_REGION_EXIT_EXPIRATION:
                        // Bundle.getLong returns 0 when the key is absent, so a message without
                        // the value sets the expiration to 0 milliseconds.
                        long expirationMillis = bundle.getLong(REGION_EXIT_EXPIRATION);
                        beaconService.setRegionExitExpiration(expirationMillis);
                        L.d("Setting region onExit expiration to " + expirationMillis);
                        break;
                    // Unrecognised codes change no state; they are only logged with their bundle.
                    default:
                        L.d("Unknown message: what=" + what + " bundle=" + bundle);
                        break;
                }
            }
        });
    }

    /**
     * Builds a MSG_RESPONSE_BEACON_ENTER message with the region and an ArrayList copy of the
     * packets, since putParcelableArrayList takes an ArrayList, then sends it to the messenger
     * registered under the region identifier. If no messenger is registered, for example after a
     * stop-monitoring request for that identifier, the message is built but never sent.
     */
    @Override
    public void invokeEnterRegionCallbacks(BeaconRegion enteredRegion, List<Beacon> packets) {
        Message msg;
        try {
            msg = Message.obtain(null, MSG_RESPONSE_BEACON_ENTER);
            msg.getData().putParcelable(REGION_KEY, enteredRegion);
            msg.getData().putParcelableArrayList(MONITORING_RESULT_KEY, new ArrayList<>(packets));
            Messenger m = regionMessengers.get(enteredRegion.getIdentifier());
            if (m != null) m.send(msg);
        } catch (RemoteException e) {
            L.e("Error while delivering beacon entered region callbacks", e);
        }
    }

    /**
     * Same lookup and delivery as the beacon enter callback, but tagged MSG_RESPONSE_BEACON_EXIT
     * so the client can tell exit from enter.
     */
    @Override
    public void invokeExitRegionCallbacks(BeaconRegion exitedRegion, List<Beacon> packets) {
        Message msg;
        try {
            msg = Message.obtain(null, MSG_RESPONSE_BEACON_EXIT);
            msg.getData().putParcelable(REGION_KEY, exitedRegion);
            msg.getData().putParcelableArrayList(MONITORING_RESULT_KEY, new ArrayList<>(packets));
            Messenger m = regionMessengers.get(exitedRegion.getIdentifier());
            if (m != null) m.send(msg);
        } catch (RemoteException e) {
            L.e("Error while delivering beacon entered region callbacks", e);
        }
    }

    /**
     * Mirror regions share regionMessengers with beacon regions, so a mirror and a beacon region
     * with the same identifier resolve to whichever client registered last.
     */
    @Override
    public void invokeEnterRegionCallbacks(MirrorRegion enteredRegion, List<Mirror> packets) {
        Message msg;
        try {
            msg = Message.obtain(null, MSG_RESPONSE_MIRROR_ENTER);
            msg.getData().putParcelable(REGION_KEY, enteredRegion);
            msg.getData().putParcelableArrayList(MONITORING_RESULT_KEY, new ArrayList<>(packets));
            Messenger m = regionMessengers.get(enteredRegion.getIdentifier());
            if (m != null) m.send(msg);
        } catch (RemoteException e) {
            L.e("Error while delivering beacon entered region callbacks", e);
        }
    }

    @Override
    public void invokeExitRegionCallbacks(MirrorRegion exitedRegion, List<Mirror> packets) {
        Message msg;
        try {
            msg = Message.obtain(null, MSG_RESPONSE_MIRROR_EXIT);
            msg.getData().putParcelable(REGION_KEY, exitedRegion);
            msg.getData().putParcelableArrayList(MONITORING_RESULT_KEY, new ArrayList<>(packets));
            Messenger m = regionMessengers.get(exitedRegion.getIdentifier());
            if (m != null) m.send(msg);
        } catch (RemoteException e) {
            L.e("Error while delivering beacon entered region callbacks", e);
        }
    }

    /**
     * Ranging results use RANGING_RESULT_KEY rather than MONITORING_RESULT_KEY, so the client must
     * read the key that matches the response code.
     */
    @Override
    public void invokeRangingCallbacks(BeaconRegion rangedRegion, List<Beacon> packets) {
        Message msg;
        try {
            msg = Message.obtain(null, MSG_RESPONSE_BEACON_RANGING);
            msg.getData().putParcelable(REGION_KEY, rangedRegion);
            msg.getData().putParcelableArrayList(RANGING_RESULT_KEY, new ArrayList<>(packets));
            Messenger m = regionMessengers.get(rangedRegion.getIdentifier());
            if (m != null) m.send(msg);
        } catch (RemoteException e) {
            L.e("Error while delivering beacon ranging region callbacks", e);
        }
    }

    /**
     * Mirror ranging delivers through the same identifier map, under its own response code.
     */
    @Override
    public void invokeRangingCallbacks(MirrorRegion rangedRegion, List<Mirror> packets) {
        Message msg;
        try {
            msg = Message.obtain(null, MSG_RESPONSE_MIRROR_RANGING);
            msg.getData().putParcelable(REGION_KEY, rangedRegion);
            msg.getData().putParcelableArrayList(RANGING_RESULT_KEY, new ArrayList<>(packets));
            Messenger m = regionMessengers.get(rangedRegion.getIdentifier());
            if (m != null) m.send(msg);
        } catch (RemoteException e) {
            L.e("Error while delivering mirror ranging region callbacks", e);
        }
    }

    /**
     * Expects eddystoneReplyTo to have been set by an earlier MSG_START_EDDYSTONE_SCANNING that
     * carried a replyTo; every call goes to that one client.
     */
    @Override
    public void invokeEddystoneCallbacks(List<Eddystone> eddystones) {
        try {
            Message message = Message.obtain(null, MSG_RESPONSE_EDDYSTONE_SCAN);
            message.getData().putParcelableArrayList(RANGING_RESULT_KEY, new ArrayList<>(eddystones));
            eddystoneReplyTo.send(message);
        } catch (RemoteException e) {
            L.e("Error while delivering Eddystone scan");
        }
    }

    /**
     * Delivers to the client from the latest MSG_START_NEARABLE_SCANNING, with the list under
     * RANGING_RESULT_KEY.
     */
    @Override
    public void invokeNearableCallbacks(List<Nearable> nearables) {
        try {
            Message message = Message.obtain(null, MSG_RESPONSE_NEARABLE_SCAN);
            message.getData().putParcelableArrayList(RANGING_RESULT_KEY, new ArrayList<>(nearables));
            nearableReplyTo.send(message);
        } catch (RemoteException e) {
            L.e("Error while delivering Nearable scan");
        }
    }

    /**
     * Delivers to the client from the latest MSG_START_TELEMETRY_SCANNING.
     */
    @Override
    public void invokeTelemetryCallbacks(List<EstimoteTelemetry> telemetries) {
        try {
            Message message = Message.obtain(null, MSG_RESPONSE_TELEMETRY_SCAN);
            message.getData().putParcelableArrayList(RANGING_RESULT_KEY, new ArrayList<>(telemetries));
            telemetryReplyTo.send(message);
        } catch (RemoteException e) {
            L.e("Error while delivering Nearable scan");
        }
    }

    /**
     * Delivers to the client from the latest MSG_START_LOCATION_SCANNING, with the response code
     * MSG_RESPONSE_LOCATIONS_SCAN.
     */
    @Override
    public void invokeLocationCallbacks(List<EstimoteLocation> proximities) {
        try {
            Message message = Message.obtain(null, MSG_RESPONSE_LOCATIONS_SCAN);
            message.getData().putParcelableArrayList(RANGING_RESULT_KEY, new ArrayList<>(proximities));
            locationsReplyTo.send(message);
        } catch (RemoteException e) {
            L.e("Error while delivering Nearable scan");
        }
    }

    /**
     * Delivers to the client from the latest MSG_START_CONFIGURABLE_DEVICES_SCANNING.
     */
    @Override
    public void invokeConfigurableDevicesCallbacks(List<ConfigurableDevice> devices) {
        try {
            Message message = Message.obtain(null, MSG_RESPONSE_CONFIGURABLE_DEVICES_SCAN);
            message.getData().putParcelableArrayList(RANGING_RESULT_KEY, new ArrayList<>(devices));
            configurableDeviceReplyTo.send(message);
        } catch (RemoteException e) {
            L.e("Error while delivering Configurable Devices scan");
        }
    }

    /**
     * Delivers to the client from the latest MSG_START_MIRROR_SCANNING; this is separate from
     * mirror region ranging, which goes through regionMessengers.
     */
    @Override
    public void invokeMirrorCallbacks(List<Mirror> mirrors) {
        try {
            Message message = Message.obtain(null, MSG_RESPONSE_MIRROR_SCAN);
            message.getData().putParcelableArrayList(RANGING_RESULT_KEY, new ArrayList<>(mirrors));
            mirrorReplyTo.send(message);
        } catch (RemoteException e) {
            L.e("Error while delivering Mirror scan");
        }
    }

    /**
     * Does nothing until a scan status listener registers; the message carries only its code.
     */
    @Override
    public void sendScanStarted() {
        if(scanStatusReplyTo != null) {
            try {
                scanStatusReplyTo.send(Message.obtain(null, MSG_SCAN_STARTED));
            } catch (RemoteException e) {
                L.e("Unable to send start scan message to listener", e);
            }
        }
    }

    /**
     * Mirrors sendScanStarted with MSG_SCAN_STOPPED.
     */
    @Override
    public void sendScanStopped() {
        if(scanStatusReplyTo != null) {
            try {
                scanStatusReplyTo.send(Message.obtain(null, MSG_SCAN_STOPPED));
            } catch (RemoteException e) {
                L.e("Unable to send stop scan message to listener", e);
            }
        }
    }

    /**
     * The Integer is stored as an int under ERROR_ID_KEY, and nothing is built or sent when no
     * error listener has registered.
     */
    @Override
    public void sendError(Integer errorId) {
        if (errorReplyTo != null) {
            Message errorMsg = Message.obtain(null, MSG_RESPONSE_ERROR);
            errorMsg.getData().putInt(ERROR_ID_KEY, errorId);
            try {
                errorReplyTo.send(errorMsg);
            } catch (RemoteException e) {
                L.e("Error while reporting message, funny right?", e);
            }
        }
    }

    /**
     * The binder belongs to the Messenger built over this handler, so anything sent through it is
     * processed by handleMessage.
     */
    @Override
    public IBinder getBinder() {
        return messenger.getBinder();
    }

}
