/*
 * Tries to recover the Bluetooth adapter by running a short device discovery and telling a
 * listener when it ends. startRecovery registers a broadcast receiver and starts discovery. When
 * discovery is reported as started, a cancel is scheduled DISCOVERY_TIME_MS later, and the
 * finished broadcast that follows calls onRecoveryFinished. Timers run on a handler bound to the
 * main looper, and onRecoveryFinished unregisters the receiver, clears pending handler tasks and
 * resets the recovering flag.
 */
package com.estimote.sdk.internal;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.estimote.sdk.internal.utils.L;

/**
 * A helper class that runs a short Bluetooth discovery in an attempt to recover the Bluetooth adapter.
 */
public class RecoveryHelper {

  private static final long DISCOVERY_TIME_MS = 7000;

  private Handler handler;
  private boolean recovering;
  /**
   * Ensures the receiver is unregistered at most once, because Android throws when an unregistered
   * receiver is removed.
   */
  private boolean listenerRegistered;

  /**
   * A listener interface for tracking {@link RecoveryHelper} status.
   */
  public interface RecoveryListener {
    void recoveryFinished();
  }

  private Context context;
  private RecoveryListener listener;
  /**
   * Records whether the started broadcast arrived; it only changes the log message when recovery
   * finishes.
   */
  private boolean discoveryStarted;

  private BroadcastReceiver discoveryListener;

  public RecoveryHelper(Context context, RecoveryListener listener) {
    this.context = Preconditions.checkNotNull(context);
    this.listener = listener;
    this.handler = new Handler(context.getMainLooper());
    this.discoveryListener = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())) {
          discoveryStarted = true;
          scheduleStopDiscovery();
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
          onRecoveryFinished();
        }
      }
    };
  }

  public boolean isRecovering() {
    return recovering;
  }

  private void onRecoveryFinished() {
    if (listenerRegistered) {
      context.unregisterReceiver(discoveryListener);
      listenerRegistered = false;
    }
    if (discoveryStarted) {
      L.d("BT Recovery finished.");
    } else {
      L.d("BT Recovery failed - no discovery started");
    }
    if (listener != null) {
      listener.recoveryFinished();
    }
    // Passing null removes every pending runnable, so neither the scheduled cancel nor the
    // watchdog fires after recovery has ended.
    handler.removeCallbacksAndMessages(null);
    recovering = false;
  }

  private void scheduleStopDiscovery() {
    handler.postDelayed(new Runnable() {
      @Override public void run() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null) {
          btAdapter.cancelDiscovery();
        }
      }
    }, DISCOVERY_TIME_MS);
  }

  public void startRecovery() {
    if (recovering) { return; }

    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    // Without an adapter there is nothing to recover, and the listener is still notified at once.
    if (btAdapter == null) {
      recovering = false;
      onRecoveryFinished();
      return;
    }

    L.d("Trying BT recovery");

    registerDiscoveryListener();

    handler.removeCallbacks(null);
    discoveryStarted = false;
    btAdapter.startDiscovery();
    recovering = true;

    if (listener != null) {
      // This watchdog fires at 14 s with the default 7 s discovery time and ends recovery even if
      // no finished broadcast arrives. It is scheduled only when a listener exists.
      handler.postDelayed(new Runnable() {
        @Override public void run() {
          if (recovering) {
            recovering = false;
            onRecoveryFinished();
          }
        }
      }, DISCOVERY_TIME_MS * 2);
    }
  }

  private void registerDiscoveryListener() {
    final IntentFilter discoveryFilter = new IntentFilter();
    discoveryFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
    discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    context.registerReceiver(discoveryListener, discoveryFilter);
    listenerRegistered = true;
  }
}
