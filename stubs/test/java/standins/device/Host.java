// The Android host's part for runs with device stand-ins, which Robolectric doesn't do by itself: it
// runs the service an app binds (the service is created and its binder handed to bindService), and
// lets time pass on the main looper, where Bluetooth callbacks, the SDK's handlers and the cloud's
// answers all arrive, until something has happened.
package standins.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class Host {

    private static final long STEP_MS = 10;

    private Host() {
    }

    /** Creates the service and serves its binder to the app's bindService calls for it. */
    public static <T extends Service> T serveBoundService(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.setupService(type);
        // onBind runs here once, before any client binds, unlike Android, which calls it when the
        // first bindService arrives.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type),
                service.onBind(new Intent(app, type)));
        return service;
    }

    /**
     * Runs the main looper, its clock moving STEP_MS at a time, until the condition holds; fails
     * after 10 s of real time (the cloud's answers come in real time) or 60 s of the looper's.
     */
    public static void runUntil(BooleanSupplier condition) {
        long realEnd = System.currentTimeMillis() + 10_000;
        long steps = 60_000 / STEP_MS;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > realEnd || steps-- == 0) {
                throw new AssertionError("nothing happened in time");
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        }
    }

    /** Lets this much of the main looper's time pass. */
    public static void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
