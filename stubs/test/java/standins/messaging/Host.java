// The Android host's part in runs of the messaging SDK under Robolectric: one server stand-in for the
// JVM whose certificate the device trusts, and the main thread's work (Task listeners run there) done
// while a run waits for a Task.
package standins.messaging;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.ExecutionException;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

public final class Host {

    private static MessagingServer server;

    private Host() {
    }

    /** The JVM's server stand-in, back at its seed, trusted by this device's HTTPS connections. */
    public static synchronized MessagingServer server() throws Exception {
        if (server == null)
            server = new MessagingServer();
        server.reset();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
        return server;
    }

    /** Runs the main thread's pending work. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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
