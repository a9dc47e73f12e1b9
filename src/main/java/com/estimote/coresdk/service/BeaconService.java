/*
 * Hosts the beacon scanning stack on a background handler thread and exposes it to clients through
 * a messenger binder. onCreate builds the thread, messenger, alarm manager, optional analytics and
 * the stack. It also registers a receiver that pauses the stack when Bluetooth turns off and
 * resumes an active stack when Bluetooth turns on. Alarm-driven starts reach onStartCommand, which
 * wakes the stack only while a client is bound. The ranging, monitoring and observing methods
 * forward to the stack and must run on the handler thread.
 */
package com.estimote.coresdk.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.common.internal.time.SystemTime;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.observation.internal.analytics.AnalyticsManager;
import com.estimote.coresdk.observation.internal.analytics.AnalyticsManagerFactory;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.observation.region.mirror.MirrorRegion;
import com.estimote.coresdk.recognition.packets.PacketType;
import com.estimote.coresdk.scanning.internal.ThreadedHandler;
import com.estimote.coresdk.scanning.scheduling.AlarmManager;
import com.estimote.coresdk.scanning.scheduling.ScanPeriodData;
import com.estimote.coresdk.scanning.scheduling.SystemAlarmManager;

import java.util.concurrent.TimeUnit;

/**
 * Service hosting the scanning stack. It pauses scanning when Bluetooth is turned off
 * and resumes it when Bluetooth is turned on again.
 */
public class BeaconService extends Service {

    public static final int ERROR_COULD_NOT_START_LOW_ENERGY_SCANNING = -1;
    /**
     * Sent when Bluetooth keeps turning off shortly after turning on; see the counting in the
     * Bluetooth receiver.
     */
    public static final int ERROR_BLUETOOTH_SCANNER_UNSTABLE = -2;
    private static final long CRASH_THRESHOLD_IN_SEC = 10;
    private static final int CRASH_COUNT = 3;

    private ScanningStack scanningStack;

    private BeaconServiceMessenger messenger;
    private ThreadedHandler handler;
    private BroadcastReceiver bluetoothBroadcastReceiver;
    private AlarmManager alarmManager;
    private SystemTime timer;

    /**
     * Set by onBind and onRebind and cleared by onUnbind and onDestroy; onStartCommand wakes the
     * stack only while it is true.
     */
    private boolean bound;

    @Override
    public void onCreate() {
        super.onCreate();

        L.i("Creating beacon service for android version " + Build.VERSION.SDK_INT);

        bound = false;

        // Created first because both the messenger and the scanning stack are built on this
        // handler.
        handler = new ThreadedHandler("BeaconServiceThread", Process.THREAD_PRIORITY_BACKGROUND);
        messenger = new BeaconServiceMessengerImpl(handler, this);
        timer = new SystemTime();
        alarmManager = new SystemAlarmManager(this, timer);

        // Stays null unless monitoring or ranging analytics is enabled, in which case the stack
        // receives null.
        AnalyticsManager analyticsManager = null;
        if (EstimoteSDK.isMonitoringAnalyticsEnabled() || EstimoteSDK.isRangingAnalyticsEnabled()) {
            analyticsManager = new AnalyticsManagerFactory().create(this);
        }

        scanningStack = new EstimoteScanningStack(this, messenger, handler, alarmManager, analyticsManager);
        bluetoothBroadcastReceiver = createBluetoothBroadcastReceiver();

        // Registered after scanningStack exists, because the receiver's callbacks use it.
        registerReceiver(bluetoothBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Wakes up the scanning stack when bound and active, otherwise stops the service.
     */
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Example: an alarm fires after every client has unbound; bound is false, so the service
        // stops itself instead of waking the stack.
        if (bound && scanningStack.isActive()) {
            scanningStack.wakeup();
        } else {
            stopSelf();

            L.d("Got wakeup intent. Let's Application#onCreate do its job");
        }

        // START_NOT_STICKY keeps the system from recreating the service after it is killed; only a
        // new start or bind brings it back.
        return START_NOT_STICKY;
    }

    /**
     * Destroys the scanning stack on the service's handler thread and quits that thread.
     */
    @Override
    public void onDestroy() {
        // Unregistering first stops Bluetooth events from posting work to a handler that is about
        // to quit.
        unregisterReceiver(bluetoothBroadcastReceiver);

        // The stack is destroyed on its own thread. The post is made before quit, which lets the
        // work already posted run first.
        handler.post(new Runnable() {
            @Override
            public void run() {
                scanningStack.destroy();
            }
        });

        handler.quit();
        bound = false;

        L.i("Scanning service destroyed");

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return messenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;

        // stop the service once no client is bound
        stopSelf();

        // Returning true makes the system call onRebind instead of onBind when a client binds
        // again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    public boolean isActive() {
        return scanningStack.isActive();
    }

    // scan setup:

    protected void setForegroundScanPeriod(ScanPeriodData foregroundScanPeriod) {
        // The period setters forward straight to the stack without the thread checks used by the
        // ranging and monitoring methods.
        scanningStack.setForegroundScanPeriod(foregroundScanPeriod);
        L.d("Setting foreground scan period: " + foregroundScanPeriod);
    }

    protected void setBackgroundScanPeriod(ScanPeriodData backgroundScanPeriod) {
        scanningStack.setBackgroundScanPeriod(backgroundScanPeriod);
        L.d("Setting background scan period: " + backgroundScanPeriod);
    }

    protected void setRegionExitExpiration(long regionExitExpiration) {
        scanningStack.setRegionExitExpiration(regionExitExpiration);
    }

    // start/stop ranging

    /**
     * Starts beacon advertisement ranging.
     */
    protected void startRanging(BeaconRegion region) {
        L.v("Start iBeacon ranging: " + region.getIdentifier());

        // Preconditions rejects calls from the main thread or from any thread other than the
        // service handler's.
        checkNotOnUiThread();

        scanningStack.startRanging(region);
    }

    /**
     * Starts mirror advertisement ranging.
     */
    protected void startRanging(MirrorRegion region) {
        L.v("Start Mirror ranging: " + region.getIdentifier());

        checkNotOnUiThread();

        scanningStack.startRanging(region);
    }

    /**
     * Stops ranging for passed region identifier.
     */
    protected void stopRanging(String regionId) {
        L.v("Stopping ranging: " + regionId);

        checkNotOnUiThread();

        scanningStack.stopRanging(regionId);
    }

    // start/stop monitoring

    protected void startMonitoring(BeaconRegion region) {
        L.v("Starting iBeacon monitoring: " + region);

        checkNotOnUiThread();

        scanningStack.startMonitoring(region);
    }

    protected void startMonitoring(MirrorRegion region) {
        L.v("Starting mirror monitoring: " + region.getIdentifier());

        checkNotOnUiThread();

        scanningStack.startMonitoring(region);
    }

    protected void stopMonitoring(String regionId) {
        L.v("Stopping monitoring: " + regionId);

        checkNotOnUiThread();

        scanningStack.stopMonitoring(regionId);
    }

    // start/stop observing

    protected void startEddystoneScanning() {
        // Each start and stop scanning method checks the thread, then starts or stops observing
        // one packet type in the stack.
        L.v("Starting Eddystone scanning");

        checkNotOnUiThread();

        scanningStack.startObserving(PacketType.EDDYSTONE_GENERAL);
    }

    protected void startNearableScanning() {
        L.v("Starting Nearable scanning");

        checkNotOnUiThread();

        scanningStack.startObserving(PacketType.NEARABLE);
    }

    protected void startTelemetryScanning() {
        L.v("Starting Telemetry scanning");

        checkNotOnUiThread();

        scanningStack.startObserving(PacketType.ESTIMOTE_TELEMETRY);
    }

    protected void startLocationScanning() {
        L.v("Starting Location scanning");

        checkNotOnUiThread();

        scanningStack.startObserving(PacketType.ESTIMOTE_LOCATION);
    }

    protected void startMirrorScanning() {
        L.v("Starting Mirror scanning");

        checkNotOnUiThread();

        scanningStack.startObserving(PacketType.MIRROR);
    }

    protected void startConfigurableDevicesScanning() {
        L.v("Starting Configurable Devices scanning");

        checkNotOnUiThread();

        scanningStack.startObserving(PacketType.CONFIGURABLE_DEVICE);
    }

    protected void stopNearableScanning() {
        L.v("Stopping Nearable scanning");

        checkNotOnUiThread();

        scanningStack.stopObserving(PacketType.NEARABLE);
    }

    protected void stopTelemetryScanning() {
        L.v("Stopping Telemetry scanning");

        checkNotOnUiThread();

        scanningStack.stopObserving(PacketType.ESTIMOTE_TELEMETRY);
    }

    protected void stopLocationScanning() {
        L.v("Stopping Location scanning");

        checkNotOnUiThread();

        scanningStack.stopObserving(PacketType.ESTIMOTE_LOCATION);
    }

    protected void stopMirrorScanning() {
        L.v("Stopping Mirror scanning");

        checkNotOnUiThread();

        scanningStack.stopObserving(PacketType.MIRROR);
    }

    protected void stopConfigurableDevicesScanning() {
        L.v("Stopping Configurable Devices scanning");

        checkNotOnUiThread();

        scanningStack.stopObserving(PacketType.CONFIGURABLE_DEVICE);
    }

    protected void stopEddystoneScanning() {
        L.v("Stopping Eddystone scanning");

        checkNotOnUiThread();

        scanningStack.stopObserving(PacketType.EDDYSTONE_GENERAL);
    }

    private void checkNotOnUiThread() {
        // The second check implies the first; together they require the caller to be on the
        // service's handler thread.
        Preconditions.checkArgument(
                Looper.getMainLooper().getThread() != Thread.currentThread(),
                "This cannot be run on UI thread, starting BLE scan can be expensive");
        Preconditions.checkArgument(handler.getLooper() == Looper.myLooper(),
                "It must be executed on service's handlerThread");
    }


    private BroadcastReceiver createBluetoothBroadcastReceiver() {
        return new BroadcastReceiver() {

            // Epoch time of the last STATE_ON; it stays null until Bluetooth turns on while the
            // receiver is registered.
            private Long lastStart = null;
            // Counts consecutive off events that each came less than the threshold after an on.
            private int crashCounter = 0;

            @Override
            public void onReceive(Context context, Intent intent) {
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                    // Intermediate states such as turning on or turning off match neither branch
                    // and are ignored.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                    if (state == BluetoothAdapter.STATE_OFF) {
                        // An off event with no recorded on is not counted.
                        if (lastStart != null) {
                            final Long now = timer.getCurrentEpochTime();
                            final long diff = now - this.lastStart;
                            // Example: on, then off 4 s later, four times in a row brings the
                            // counter to 4, above CRASH_COUNT, and the error is sent. Any off 10 s
                            // or more after an on resets the count to 0.
                            if (diff < TimeUnit.SECONDS.toMillis(CRASH_THRESHOLD_IN_SEC)) {
                                ++this.crashCounter;
                            } else {
                                this.crashCounter = 0;
                            }
                            if (this.crashCounter > CRASH_COUNT) {
                                messenger.sendError(ERROR_BLUETOOTH_SCANNER_UNSTABLE);
                            }
                        }

                        // The receiver runs on the main thread, so the pause is posted to the
                        // handler thread where the stack is used.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                L.i("Bluetooth is OFF: pausing scanning");
                                scanningStack.pause();
                            }
                        });
                    } else if (state == BluetoothAdapter.STATE_ON) {
                        // Recorded before posting, so the next off event measures from this on.
                        this.lastStart = timer.getCurrentEpochTime();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Only an active stack is resumed, while the pause on an off event
                                // is posted regardless of activity.
                                if (scanningStack.isActive()) {
                                    L.i("Bluetooth is ON: resuming scanning");
                                    scanningStack.resume();
                                }
                            }
                        });
                    }
                }
            }
        };
    }
}
