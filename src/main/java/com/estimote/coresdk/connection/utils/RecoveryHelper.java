/*
 * Tries to recover Bluetooth by running a short device discovery and tells a listener when it
 * ends. startRecovery registers a broadcast receiver, then starts discovery and marks recovery as
 * running. When the discovery-started broadcast arrives, a cancel is scheduled after
 * DISCOVERY_TIME_MS, and the discovery-finished broadcast ends recovery through
 * onRecoveryFinished. All delayed work runs on one main-looper Handler, and clearing that handler
 * cancels every pending step. stopRecovery ends a run without notifying the listener.
 */
package com.estimote.coresdk.connection.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.common.internal.utils.Preconditions;

public class RecoveryHelper {

    /**
     * Discovery is cancelled 7000 ms after it starts, and the fallback end of recovery fires at
     * twice that value, 14000 ms.
     */
    private static final long DISCOVERY_TIME_MS = 7000;
    private Handler handler;
    private Context context;
    private BroadcastReceiver discoveryListener;
    /**
     * Set only by the discovery-started broadcast, and used only to choose the log message when
     * recovery ends.
     */
    private boolean discoveryStarted;
    private boolean listenerRegistered;
    private boolean recovering;
    private RecoveryListener listener;

    public interface RecoveryListener {
        void recoveryFinished();
    }

    public boolean isRecovering() {
        return recovering;
    }

    /**
     * Shared ending for the finished broadcast, the fallback timer and a missing adapter. It
     * unregisters the receiver, notifies the listener, drops every pending handler task and clears
     * the recovering flag.
     */
    private void onRecoveryFinished() {
        unregisterDiscoveryListener();
        if (discoveryStarted) {
            L.d("BT Recovery finished.");
        } else {
            L.d("BT Recovery failed - no discovery started");
        }

        if (listener != null) {
            listener.recoveryFinished();
        }

        handler.removeCallbacksAndMessages(null);
        recovering = false;
    }

    private void scheduleStopDiscovery() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    adapter.cancelDiscovery();
                }
            }
        }, DISCOVERY_TIME_MS);
    }

    public void startRecovery() {
        // A second call while recovery is running is ignored, so only one receiver and one set of
        // timers exist at a time.
        if (recovering) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no Bluetooth adapter, recovery ends at once and the listener is notified right
        // away.
        if (adapter == null) {
            recovering = false;
            onRecoveryFinished();
            return;
        }

        L.d("Trying BT recovery");

        // The receiver is registered before startDiscovery so that the discovery-started broadcast
        // is not missed.
        registerDiscoveryListener();
        // Clears tasks left from an earlier run so that an old cancel or fallback cannot end this
        // one.
        handler.removeCallbacksAndMessages(null);
        discoveryStarted = false;
        adapter.startDiscovery();
        recovering = true;
        if (listener != null) {
            // Fallback in case the discovery finished broadcast never arrives
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The fallback acts only if no finished broadcast has ended recovery first.
                    if (recovering) {
                        recovering = false;
                        onRecoveryFinished();
                    }
                }
            }, DISCOVERY_TIME_MS * 2);
        }
    }

    /**
     * Unlike onRecoveryFinished, this does not call the listener, and it does nothing when no
     * recovery is running.
     */
    public void stopRecovery() {
        if (recovering) {
            L.d("Stopping BT recovery");
            unregisterDiscoveryListener();
            handler.removeCallbacksAndMessages(null);
            recovering = false;
        }
    }

    private void unregisterDiscoveryListener() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that exception is swallowed here.
            if (listenerRegistered) {
                context.unregisterReceiver(discoveryListener);
                listenerRegistered = false;
            }
        } catch (IllegalArgumentException e) {
            // Ignore this exception.
        }
    }

    private void registerDiscoveryListener() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(discoveryListener, intentFilter);
        listenerRegistered = true;
    }



    public RecoveryHelper(Context context, RecoveryListener listener) {
        this.context = Preconditions.checkNotNull(context);
        this.listener = listener;
        this.handler = new Handler(context.getMainLooper());
        // The receiver reacts to two of the three actions in its filter: started schedules the
        // cancel, and finished ends recovery.
        this.discoveryListener = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())) {
                    discoveryStarted = true;
                    scheduleStopDiscovery();

                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                    onRecoveryFinished();
                }
            }
        };
    }
}
