/*
 * Sends one hex image through FlushFirmware, first running EraseAndReboot when the constructor
 * flag asks for it. Every step is posted to a Handler on the main looper, and each later step
 * starts from the callback of the step before. Progress goes to the caller only when it rises
 * above the last value sent, so restarts never make it go backwards. One unexpected disconnect
 * leads to an erase, a reboot and a fresh flush; a second ends in failure.
 */
package com.estimote.mgmtsdk.feature.fu.ota;

import android.content.Context;
import android.os.Handler;

import com.estimote.coresdk.common.exception.EstimoteException;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.recognition.utils.MacAddress;

/**
 * Flushes a firmware to the beacon, optionally erasing and rebooting it first.
 * On the first unexpected disconnect the beacon is erased, rebooted and flushed again.
 */
class DoubleFirmwareFlush {

  /**
   * Reset to zero by start; raised only in onProgress, so it holds the highest value sent so far.
   */
  private float   lastProgressSent;

  private final Handler  mainThreadHandler;
  private final Context  context;
  private final boolean  startWithEraseAndReboot;
  private final Callback callback;
  private final String   firmwareHex;
  private final MacAddress macAddress;

  // used for retrying flush
  private boolean didExperienceUnexpectedDisconnect;

  public DoubleFirmwareFlush(Context context, boolean startWithEraseAndReboot, MacAddress macAddress, String firmwareHex,
                             Callback callback) {
    this.context = context;
    this.startWithEraseAndReboot = startWithEraseAndReboot;
    this.macAddress = macAddress;
    this.firmwareHex = firmwareHex;
    this.callback = callback;
    // Bound to the main looper, not to the calling thread, so every step runs on the main thread.
    mainThreadHandler = new Handler(context.getMainLooper());

    // Not reset by start, so one retry is allowed for the lifetime of this instance.
    didExperienceUnexpectedDisconnect = false;
  }

  public void start() {
    lastProgressSent = 0f;

    mainThreadHandler.post(new Runnable() {
      @Override
      public void run() {
        // After the erase, startInternal is posted again, not called inline, so the flush begins
        // on a fresh main-thread turn after EraseAndReboot's callback returns.
        if (startWithEraseAndReboot) {
          new EraseAndReboot(context, macAddress, new EraseAndReboot.RestartCallback() {
            @Override
            public void onSuccess() {
              mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                  startInternal();
                }
              });
            }

            @Override
            public void onFailure(EstimoteException exception) {
              DoubleFirmwareFlush.this.callback.onFailure(exception);
            }
          }).start();
          // Returning here keeps the flush from starting before the erase and reboot has finished.
          return;
        }

        startInternal();
      }
    });
  }

  private void startInternal() {
    new FlushFirmware(context, macAddress, firmwareHex, new FlushFirmware.FlushCallback() {
      @Override
      public void onSuccess() {
        callback.onSuccess();
      }

      @Override
      public void onProgress(float progress) {
        // Keeps reported progress rising: after a retry, the new flush's values up to the last
        // value sent (for example 0.5) are dropped, and reporting resumes at the first value above
        // it.
        if (progress > lastProgressSent) {
          lastProgressSent = progress;
          callback.onProgress(lastProgressSent);
        }
      }

      @Override
      public void onFailure(EstimoteException exception) {
        callback.onFailure(exception);
      }

      @Override
      public void onUnexpectedDisconnect() {
        L.e("Unexpected disconnect from beacon");

        // The first unexpected disconnect leads to one erase, reboot and reflush; any later one
        // fails the whole flush.
        if (!didExperienceUnexpectedDisconnect) {
          L.v("Retrying flushing firmware");

          retry();
          // Setting the flag after retry() still takes effect first, because retry only posts work
          // to the same looper.
          didExperienceUnexpectedDisconnect = true;
        } else {
          callback.onFailure(new EstimoteException("Unexpected disconnect from beacon"));
        }
      }
    }).start();
  }

  /**
   * A retry always erases and reboots, whatever startWithEraseAndReboot says, then runs the flush
   * again from the start.
   */
  private void retry() {
    mainThreadHandler.post(new Runnable() {
      @Override
      public void run() {
        new EraseAndReboot(context, macAddress, new EraseAndReboot.RestartCallback() {
          @Override
          public void onSuccess() {
            mainThreadHandler.post(new Runnable() {
              @Override
              public void run() {
                startInternal();
              }
            });
          }

          @Override
          public void onFailure(EstimoteException exception) {
            callback.onFailure(new EstimoteException("Could not reboot device when retrying", exception));
          }
        }).start();
      }
    });
  }

  public interface Callback {
    void onSuccess();
    void onProgress(float progress);
    void onFailure(EstimoteException exception);
  }
}
