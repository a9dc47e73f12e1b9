package com.estimote.coresdk.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * A client app bound to BeaconService under Robolectric, and the Android host's part of that run.
 * The client binds the service, sends it BeaconServiceMessenger's request codes with its own
 * Messenger as replyTo and writes down every reply. The host does what Android would: a device
 * with Bluetooth LE switched on, location on and granted; the service created for the bind; its
 * thread (BeaconServiceThread) run along with the main thread, since Robolectric runs neither by
 * itself; due alarms fired and the start commands they cause handed to the running service; and
 * Bluetooth switched with the state broadcast.
 */
public class BeaconServiceClient {

    /** A reply the service sent: its code and its data. */
    public static class Reply {
        public final int what;
        public final Bundle data;

        Reply(int what, Bundle data) {
            this.what = what;
            this.data = data;
        }

        /**
         * Unchecked: T is only what the caller claims, so a wrong type fails when an element is
         * used, not here.
         */
        public <T extends Parcelable> ArrayList<T> list(String key) {
            return data.getParcelableArrayList(key);
        }

        public <T extends Parcelable> T region() {
            return data.getParcelable(BeaconServiceMessenger.REGION_KEY);
        }
    }

    /**
     * The SDK reads the wall clock through this package (SystemTime); under Robolectric it follows
     * the simulated clock only where instrumented, so runs give
     * {@code @Config(instrumentedPackages = BeaconServiceClient.SDK_CLOCK)}.
     */
    public static final String SDK_CLOCK = "com.estimote.coresdk.common.internal.time";

    private static final String SERVICE_THREAD = "BeaconServiceThread";
    private static final long STEP_MILLIS = 250;

    public final Application context = RuntimeEnvironment.getApplication();
    public final List<Reply> replies = new ArrayList<>();
    /**
     * Replies arrive on the main looper, so they are recorded only when idle() or passTime() runs
     * it.
     */
    private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Copies the data, since Android recycles the Message after handleMessage returns.
            replies.add(new Reply(msg.what, new Bundle(msg.getData())));
        }
    });
    private ServiceController<BeaconService> controller;
    private Messenger service;
    /**
     * Counts start commands handed to the service; each gets the next id, from 1.
     */
    private int startId;

    /** The device, ready to scan: Bluetooth LE on, location on, location permission granted. */
    public BeaconServiceClient() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    /** The app binds the service (Android creates it for the bind) and wraps its binder in a Messenger. */
    public BeaconServiceClient bind() {
        Intent intent = new Intent(context, BeaconService.class);
        // create() runs onCreate first, as Android creates the service before handing out its
        // binder.
        controller = Robolectric.buildService(BeaconService.class, intent).create();
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(context, BeaconService.class), controller.get().onBind(intent));
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = new Messenger(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        }, Context.BIND_AUTO_CREATE);
        // Robolectric also records the bind as a start; Android starts nothing for a bind.
        shadowOf(context).clearStartedServices();
        // Runs the connection callback so that service is set when bind returns; send() before
        // bind meets a null Messenger.
        idle();
        return this;
    }

    /** Sends a request code with its extras (key, value pairs: Parcelable, String or Long). */
    public BeaconServiceClient send(int what, Object... extras) {
        Message message = Message.obtain(null, what);
        // Extras come in key, value pairs. An odd count throws ArrayIndexOutOfBoundsException, and
        // a value that is neither Parcelable nor Long is cast to String, so an Integer throws
        // ClassCastException while null is stored as a null String.
        for (int i = 0; i < extras.length; i += 2) {
            String key = (String) extras[i];
            Object value = extras[i + 1];
            if (value instanceof Parcelable) message.getData().putParcelable(key, (Parcelable) value);
            else if (value instanceof Long) message.getData().putLong(key, (Long) value);
            else message.getData().putString(key, (String) value);
        }
        message.replyTo = replyTo;
        try {
            service.send(message);
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
        // By the time send returns, the service has handled the request and its replies are
        // recorded.
        idle();
        return this;
    }

    /** The replies with this code so far. */
    public List<Reply> replies(int what) {
        List<Reply> found = new ArrayList<>();
        for (Reply reply : replies) if (reply.what == what) found.add(reply);
        return found;
    }

    /** The codes of the replies so far, in order. */
    public List<Integer> codes() {
        List<Integer> codes = new ArrayList<>();
        for (Reply reply : replies) codes.add(reply.what);
        return codes;
    }

    /** Runs the main thread and the service's thread until neither has work due. */
    public void idle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Each thread can post work to the other (requests, replies, start commands), so rounds
        // repeat until the main looper stays idle.
        do {
            main.idle();
            deliverStartCommands();
            // Looked up each round, since the service thread may start or end during the run.
            Looper serviceLooper = serviceLooper();
            if (serviceLooper != null) shadowOf(serviceLooper).idle();
        } while (!main.isIdle());
    }

    /** Lets this much time pass, step by step: loopers run, alarms fire when due. */
    public void passTime(long millis) {
        // Alarms are checked once per step, so one due at 6100 ms fires at the 6250 ms step.
        for (long passed = 0; passed < millis; passed += STEP_MILLIS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(STEP_MILLIS, millis - passed)));
            // Start commands sent by fired alarms reach the service in the idle() that follows.
            fireDueAlarms();
            idle();
        }
    }

    /**
     * Lets time pass, step by step, until the condition holds (at most maxMillis of it); waits a
     * little real time each step for answers from servers.
     */
    public void passTimeUntil(long maxMillis, BooleanSupplier condition) {
        // The condition is checked before each step. If it already holds, no time passes;
        // otherwise this throws once maxMillis has passed.
        for (long passed = 0; !condition.getAsBoolean(); passed += STEP_MILLIS) {
            if (passed >= maxMillis) throw new AssertionError("did not happen in " + maxMillis + " ms");
            passTime(STEP_MILLIS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The Bluetooth stack fails the app's running LE scans with this error code. */
    public void failScans(int errorCode) {
        for (ShadowBluetoothLeScanner.ScanParams scan : scans()) scan.scanCallback().onScanFailed(errorCode);
        idle();
    }

    /** The app's running LE scans. */
    public List<ShadowBluetoothLeScanner.ScanParams> scans() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A copy, so callers can stop scans while going over it.
        return new ArrayList<>(shadowOf(manager.getAdapter().getBluetoothLeScanner()).getActiveScans());
    }

    /**
     * Bluetooth is switched on or off: the adapter's state changes, switching off ends the running
     * scans, and the system broadcasts the new state.
     */
    public void bluetooth(boolean on) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Scans end before the adapter reports off and before the broadcast, so nothing is
        // scanning when the service hears of the change.
        if (!on) {
            for (ShadowBluetoothLeScanner.ScanParams scan : scans()) adapter.getBluetoothLeScanner().stopScan(scan.scanCallback());
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        idle();
    }

    /** The app unbinds; Android destroys the service once it has stopped itself. Once only. */
    public void unbindAndDestroy() {
        // A second call, as from tearDown after a test has already destroyed the service, does
        // nothing.
        if (controller == null) return;
        // Found before destroy, because serviceLooper() finds only live threads and the service
        // thread ends with the service.
        Looper serviceLooper = serviceLooper();
        controller.unbind();
        controller.destroy();
        controller = null;
        idle();
        try {
            // Waits up to 10 s for the service thread to end so it is gone before the next test.
            // If the thread is still alive after that, this goes on without failing.
            if (serviceLooper != null) serviceLooper.getThread().join(10000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The alarms the app has set. */
    public List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private void fireDueAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        long now = android.os.SystemClock.elapsedRealtime();
        // Iterates a copy, since firing may set or cancel alarms. Trigger times are compared with
        // elapsed realtime.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms())) {
            if (alarm.getTriggerAtMs() <= now) alarms.fireAlarm(alarm);
        }
    }

    /** Android hands each startService of the app's service to the running service. */
    private void deliverStartCommands() {
        Intent started;
        List<Intent> others = new ArrayList<>();
        while ((started = shadowOf(context).getNextStartedService()) != null) {
            boolean beaconService = started.getComponent() != null
                    && BeaconService.class.getName().equals(started.getComponent().getClassName());
            // Once the service is destroyed, its start commands are dropped. A start with no
            // component counts as another service's.
            if (controller != null && beaconService) {
                controller.withIntent(started).startCommand(0, ++startId);
            } else if (!beaconService) {
                others.add(started);
            }
        }
        // Other services' starts stay for whoever runs those services.
        for (Intent other : others) {
            // Queued again only after the loop, because doing so inside it would hand them
            // straight back.
            context.startService(other);
        }
    }

    private static Looper serviceLooper() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (SERVICE_THREAD.equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
                return looper;
            }
        }
        return null;
    }
}
