package com.estimote.coresdk.scanning.internal;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A handler on its own background thread, started with the given name and priority.
 */
public class ThreadedHandler extends Handler {

    public ThreadedHandler(String threadName, int priority) {
        // The thread starts before the super call needs its looper, and HandlerThread.getLooper
        // waits until that looper exists.
        super(startThread(threadName, priority).getLooper());
    }

    private static HandlerThread startThread(String threadName, int priority) {
        HandlerThread thread = new HandlerThread(threadName, priority);
        thread.start();
        return thread;
    }

    /** Ends the thread once the work already posted has run. */
    public void quit() {
        getLooper().quitSafely();
    }
}
