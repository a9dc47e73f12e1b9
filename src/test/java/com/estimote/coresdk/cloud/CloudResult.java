package com.estimote.coresdk.cloud;

import android.os.Looper;

import com.estimote.coresdk.cloud.api.CloudCallback;
import com.estimote.coresdk.common.exception.EstimoteCloudException;

import static org.robolectric.Shadows.shadowOf;

/**
 * A CloudCallback to wait on. The cloud's answers arrive on the main looper, which Robolectric runs
 * only when told to, so waiting runs it until the answer is in.
 */
public class CloudResult<T> implements CloudCallback<T> {

    /**
     * Volatile so that the waiting thread sees done. The callback writes value or failure before
     * setting done, so both are visible once done reads true.
     */
    private volatile boolean done;
    private T value;
    private EstimoteCloudException failure;

    @Override
    public void success(T object) {
        value = object;
        done = true;
    }

    @Override
    public void failure(EstimoteCloudException exception) {
        failure = exception;
        done = true;
    }

    /** The answer; fails when the call failed. */
    public T get() {
        await();
        if (failure != null) {
            throw new AssertionError("cloud call failed: " + failure.errorCode + " " + failure.body, failure);
        }
        return value;
    }

    /** The failure; fails when the call succeeded. */
    public EstimoteCloudException failure() {
        await();
        if (failure == null) {
            throw new AssertionError("cloud call succeeded: " + value);
        }
        return failure;
    }

    /**
     * Runs posted main-looper tasks until the condition holds. The 5 ms sleep gives the network
     * thread time to answer. It gives up after 10 s.
     */
    public static void idleUntil(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer from the cloud in 10 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    private void await() {
        idleUntil(() -> done);
    }
}
