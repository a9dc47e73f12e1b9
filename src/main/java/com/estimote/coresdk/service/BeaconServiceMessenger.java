/*
 * Defines the contract shared by the scanning service and its clients: integer message codes,
 * bundle keys, and the methods the service calls to push results back. Codes are grouped by
 * hundreds: 1xx for ranging, 2xx for monitoring, 3xx for packet scanning, and 4xx for settings,
 * listeners and status. Within each group, requests count up from x00 and responses count down
 * from x99. BeaconServiceMessengerImpl receives the request codes and sends the response codes
 * using these keys.
 */
package com.estimote.coresdk.service;

import android.os.IBinder;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.observation.region.mirror.MirrorRegion;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.coresdk.recognition.packets.Eddystone;
import com.estimote.coresdk.recognition.packets.EstimoteLocation;
import com.estimote.coresdk.recognition.packets.EstimoteTelemetry;
import com.estimote.coresdk.recognition.packets.Mirror;
import com.estimote.coresdk.recognition.packets.Nearable;

import java.util.List;

/**
 * Message serialization and scan callbacks invocation through messenger.
 *
 * @see com.estimote.coresdk.service.BeaconService
 */
public interface BeaconServiceMessenger {
    /**
     * A start request carries the whole region under REGION_KEY, while MSG_STOP_RANGING carries
     * only its identifier under REGION_ID_KEY.
     */
    int MSG_START_BEACON_RANGING = 100;
    int MSG_START_MIRROR_RANGING = 101;
    int MSG_STOP_RANGING = 102;
    int MSG_RESPONSE_BEACON_RANGING = 199;
    int MSG_RESPONSE_MIRROR_RANGING = 198;

    int MSG_START_BEACON_MONITORING = 200;
    int MSG_STOP_MONITORING = 201;
    int MSG_START_MIRROR_MONITORING = 202;
    int MSG_STOP_MIRROR_MONITORING = 203;
    /**
     * Monitoring responses carry the region under REGION_KEY and the packets under
     * MONITORING_RESULT_KEY.
     */
    int MSG_RESPONSE_MIRROR_ENTER = 299;
    int MSG_RESPONSE_MIRROR_EXIT = 298;
    int MSG_RESPONSE_BEACON_ENTER = 297;
    int MSG_RESPONSE_BEACON_EXIT = 296;

    int MSG_START_EDDYSTONE_SCANNING = 300;
    int MSG_STOP_EDDYSTONE_SCANNING = 301;
    int MSG_START_NEARABLE_SCANNING = 302;
    int MSG_STOP_NEARABLE_SCANNING = 303;
    int MSG_START_TELEMETRY_SCANNING = 304;
    int MSG_STOP_TELEMETRY_SCANNING = 305;
    int MSG_START_CONFIGURABLE_DEVICES_SCANNING = 306;
    int MSG_STOP_CONFIGURABLE_DEVICES_SCANNING = 307;
    int MSG_START_LOCATION_SCANNING = 308;
    int MSG_STOP_LOCATION_SCANNING = 309;
    int MSG_START_MIRROR_SCANNING = 310;
    int MSG_STOP_MIRROR_SCANNING = 311;


    /**
     * Every scan response puts its packet list under RANGING_RESULT_KEY, the same key that ranging
     * responses use.
     */
    int MSG_RESPONSE_EDDYSTONE_SCAN = 399;
    int MSG_RESPONSE_NEARABLE_SCAN = 398;
    int MSG_RESPONSE_TELEMETRY_SCAN = 397;
    int MSG_RESPONSE_LOCATIONS_SCAN = 396;
    int MSG_RESPONSE_CONFIGURABLE_DEVICES_SCAN = 395;
    int MSG_RESPONSE_MIRROR_SCAN = 394;

    int MSG_REGISTER_ERROR_LISTENER = 400;
    int MSG_SET_FOREGROUND_SCAN_PERIOD = 401;
    int MSG_SET_BACKGROUND_SCAN_PERIOD = 402;
    int MSG_SCAN_STARTED = 403;
    int MSG_SCAN_STOPPED = 404;
    int MSG_REGISTER_SCAN_STATUS_LISTENER  = 405;
    int MSG_SET_REGION_EXIT_EXPIRATION = 406;
    int MSG_RESPONSE_ERROR = 499;

    /**
     * Sender and receiver must use the same key for each value, and ranging and monitoring results
     * sit under different keys.
     */
    String REGION_KEY = "region";
    String REGION_ID_KEY = "regionId";
    String RANGING_RESULT_KEY = "rangingResult";
    String MONITORING_RESULT_KEY = "monitoringResult";
    String SCAN_PERIOD_KEY = "scanPeriod";
    String ERROR_ID_KEY = "errorId";
    String REGION_EXIT_EXPIRATION = "regionExitExpiration";

//  Service => Client

    void invokeRangingCallbacks(BeaconRegion rangedRegion, List<Beacon> packets);

    void invokeRangingCallbacks(MirrorRegion rangedRegion, List<Mirror> packets);

    /**
     * Enter and exit callbacks go to the client that started monitoring the region, looked up by
     * the region identifier.
     */
    void invokeEnterRegionCallbacks(BeaconRegion enteredRegion, List<Beacon> packets);

    void invokeEnterRegionCallbacks(MirrorRegion enteredRegion, List<Mirror> packets);

    void invokeExitRegionCallbacks(BeaconRegion exitedRegion, List<Beacon> packets);

    void invokeExitRegionCallbacks(MirrorRegion exitedRegion, List<Mirror> packets);

    /**
     * These callbacks take no region, so each one goes to the single client registered for that
     * packet type.
     */
    void invokeEddystoneCallbacks(List<Eddystone> packets);

    void invokeNearableCallbacks(List<Nearable> packets);

    void invokeTelemetryCallbacks(List<EstimoteTelemetry> packets);

    void invokeLocationCallbacks(List<EstimoteLocation> packets);

    void invokeConfigurableDevicesCallbacks(List<ConfigurableDevice> packets);

    void invokeMirrorCallbacks(List<Mirror> packets);

    void sendScanStarted();

    void sendScanStopped();

    /**
     * The code is sent under ERROR_ID_KEY, and only when an error listener is registered.
     */
    void sendError(Integer errorId);

    /**
     * Returns the binder of the Messenger that receives the request codes above.
     */
    IBinder getBinder();

}
