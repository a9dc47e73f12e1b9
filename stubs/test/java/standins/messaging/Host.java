// The Android host's part in runs of the messaging SDK under Robolectric: one server stand-in for the
// JVM whose certificate the device trusts, and the main thread's work (Task listeners run there) done
// while a run waits for a Task.
package standins.messaging;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.BeaconService;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public final class Host {

    private static MessagingServer server;

    private Host() {
    }

    /** The JVM's server stand-in, back at its seed, trusted by this device's HTTPS connections. */
    public static synchronized MessagingServer server() throws Exception {
        if (server == null)
            server = new MessagingServer();
        server.reset();
        // Every HttpsURLConnection in the JVM then trusts only this server, unlike Android, which
        // trusts its system certificates.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
        return server;
    }

    /**
     * A device with Bluetooth LE, switched on, that lets the app scan and read its location, and the
     * beacon library's scanning service ready to be bound. Robolectric runs no scheduled jobs, so the
     * library scans from its service (its other mode) instead of from JobScheduler. Android creates a
     * bound service when the app binds it: call create() on the result after the app has bound (once
     * the SDK's BeaconController exists), before the main thread runs.
     */
    public static ServiceController<BeaconService> bluetoothAndBeaconService(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((android.app.Application) context.getApplicationContext()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        BeaconManager.getInstanceForApplication(context).setEnableScheduledScanJobs(false);
        ServiceController<BeaconService> service = Robolectric.buildService(BeaconService.class);
        shadowOf((android.app.Application) context.getApplicationContext()).setComponentNameAndServiceForBindService(
                new ComponentName(context, BeaconService.class), service.get().onBind(new Intent(context, BeaconService.class)));
        return service;
    }

    /**
     * Android runs the services the app started: each started IntentService handles its intent
     * (Robolectric only records them); other starts are left recorded. Returns how many ran.
     */
    public static int runStartedServices(Context context) throws ClassNotFoundException {
        int ran = 0;
        List<Intent> others = new ArrayList<>();
        for (Intent intent; (intent = shadowOf((android.app.Application) context.getApplicationContext()).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (android.app.IntentService.class.isAssignableFrom(type)) {
                @SuppressWarnings("unchecked")
                Class<? extends android.app.IntentService> service = (Class<? extends android.app.IntentService>) type;
                // Unlike Android, which handles an IntentService's intent on its own worker
                // thread, this runs handleIntent on the calling thread before returning.
                Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
                ran++;
            } else {
                others.add(intent);
            }
        }
        // Other services' starts stay for whoever runs those services.
        for (Intent other : others) {
            // Android would create and start these services; here they are only recorded again.
            context.startService(other);
        }
        return ran;
    }

    /** The device is at this place now (its GPS reports it). */
    public static void moveTo(Context context, double latitude, double longitude) {
        android.location.LocationManager lm = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
        idle();
    }

    /** Runs the main thread's pending work. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper's clock, step by step, until the condition holds (at most the given time). */
    public static void passTimeUntil(long maxMillis, BooleanSupplier condition) throws InterruptedException {
        for (long t = 0; t < maxMillis && !condition.getAsBoolean(); t += 500) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            Thread.sleep(20);
        }
        if (!condition.getAsBoolean())
            throw new AssertionError("did not happen in " + maxMillis + " ms");
    }

    /** Runs the main thread until the condition holds (at most 20 s). */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out");
            Thread.sleep(5);
            idle();
        }
    }

    /** Waits for the task and the main-thread listeners added to it before; its result, or its failure as ExecutionException. */
    public static <T> T await(Task<T> task) throws InterruptedException, ExecutionException {
        boolean[] listenersRan = {false};
        task.addOnCompleteListener(t -> listenersRan[0] = true);
        until(() -> listenersRan[0]);
        if (!task.isSuccessful())
            throw new ExecutionException(task.getException());
        return task.getResult();
    }
}
