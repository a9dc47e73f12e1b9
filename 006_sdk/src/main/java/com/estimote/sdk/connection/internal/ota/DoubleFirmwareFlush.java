/*
 * Flashes a firmware hex image onto one beacon through FlushFirmware, optionally preceded by an
 * erase and reboot, and passes progress, success and failure to Callback. If the beacon
 * disconnects unexpectedly during the first flush, retry() erases and reboots it and starts a new
 * flush. A second unexpected disconnect ends in failure. Each step is started through a
 * main-thread Handler, and the retry flag and progress value live in fields shared by every
 * attempt.
 */
package com.estimote.sdk.connection.internal.ota;

import android.content.Context;
import android.os.Handler;

import com.estimote.sdk.MacAddress;
import com.estimote.sdk.exception.EstimoteException;
import com.estimote.sdk.internal.utils.L;

/**
 * Flushes firmware and retries flushing in case beacon disconnects the first time.
 */
public class DoubleFirmwareFlush {

  private final Context context;
  private final boolean startWithEraseAndReboot;
  private final MacAddress macAddress;
  private final String firmwareHex;
  private final Callback callback;

  /**
   * Set after the first unexpected disconnect. start() does not reset it, so calling start() again
   * on the same instance gives no retry.
   */
  private boolean didExperienceUnexpectedDisconnect;
  /**
   * Highest progress passed to the callback so far. It is reset by start() but not by retry(), so
   * a retried flush reports nothing until it passes the first attempt's peak. For example, if the
   * first attempt reached 0.4, the retry's 0.1 to 0.4 are dropped and 0.5 is passed on.
   */
  private float lastProgressSent;

  private final Handler mainThreadHandler;

  public interface Callback {

    void onSuccess();

    void onProgress(float progress);

    void onFailure(EstimoteException exception);
  }

  public DoubleFirmwareFlush(Context context,
                             boolean startWithEraseAndReboot,
                             MacAddress macAddress,
                             String firmwareHex,
                             Callback callback) {

    this.context = context;
    this.startWithEraseAndReboot = startWithEraseAndReboot;
    this.macAddress = macAddress;
    this.firmwareHex = firmwareHex;
    this.callback = callback;

    this.mainThreadHandler = new Handler(context.getMainLooper());
    this.didExperienceUnexpectedDisconnect = false;
  }

  public void start() {

    this.lastProgressSent = 0;

    mainThreadHandler.post(
      new Runnable() {
        @Override
        public void run() {

          if (startWithEraseAndReboot) {
            new EraseAndReboot(
              context,
              macAddress,
              new EraseAndReboot.RestartCallback() {
                @Override
                public void onSuccess() {
                  // Posts the flush to the main thread instead of starting it inside the reboot
                  // callback.
                  mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      startInternal();
                    }
                  });
                }

                @Override
                public void onFailure(EstimoteException e) {
                  callback.onFailure(e);
                }
              }).start();
          } else {
            startInternal();
          }
        }
      }
    );
  }

  private void startInternal() {

    new FlushFirmware(
      context,
      macAddress,
      firmwareHex,
      new FlushFirmware.FlushCallback() {
        @Override
        public void onSuccess() {
          callback.onSuccess();
        }

        @Override
        public void onProgress(float progress) {
          // Keeps reported progress strictly increasing across attempts.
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

          // Only the first disconnect leads to a retry. The second one is reported as a failure.
          if (!didExperienceUnexpectedDisconnect) {
            L.v("Retrying flushing firmware");
            // retry flush firmware.
            retry();
            didExperienceUnexpectedDisconnect = true;
          } else {
            callback.onFailure(
              new EstimoteException("Unexpected disconnect from beacon"));
          }
        }
      }).start();
  }

  private void retry() {

    mainThreadHandler.post(new Runnable() {
      @Override
      public void run() {
        // A retry always erases and reboots first, even when start() skipped that step.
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
          public void onFailure(EstimoteException e) {
            // Wraps the reboot error as the cause, so callers can tell a failed retry from a
            // failed first attempt.
            callback.onFailure(
              new EstimoteException("Could not reboot device when retrying", e));
          }
        }).start();
      }
    });
  }
}
