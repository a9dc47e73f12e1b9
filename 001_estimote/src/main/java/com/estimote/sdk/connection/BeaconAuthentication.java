/*
 * Runs a three-step challenge exchange over GATT with a connected beacon and reports the outcome
 * once through a Callback. start picks the key from the firmware version, then each step is
 * chained from the previous step's success callback: seed write, delayed read of the beacon's
 * reply, vector write, then a delayed success report. The key, callback and both seeds live in
 * fields so later steps can reach them, which means one instance serves one run at a time. Any
 * failed step reports failure and ends the run with no retry.
 */
package com.estimote.sdk.connection;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

import com.estimote.sdk.MacAddress;
import com.estimote.sdk.Utils;
import com.estimote.sdk.connection.internal.AuthService;
import com.estimote.sdk.connection.internal.VersionService;
import com.estimote.sdk.connection.internal.bluerock.BlueRock;
import com.estimote.sdk.connection.internal.bluerock.GattError;
import com.estimote.sdk.exception.EstimoteException;
import com.estimote.sdk.internal.UnsignedInteger;
import com.estimote.sdk.internal.utils.AuthMath;
import com.estimote.sdk.internal.utils.L;

/**
 * Performs authentication with an already connected beacon.
 * <p>
 * The process of authentication flows as follows:
 * <ol>
 * <li> A random seed is written to the beacon's auth seed characteristic.</li>
 * <li> The beacon's response to the seed is read back from the same characteristic.</li>
 * <li> A vector computed from both seeds, the beacon Mac Address and a fixed key
 * is written to the auth vector characteristic.</li>
 * </ol>
 */
public class BeaconAuthentication {

  private final BlueRock blueRock;
  private final MacAddress macAddress;
  private final AuthService authService;
  private final VersionService versionService;
  /**
   * Created in the constructor, so the constructor must run on a thread with a Looper; both
   * delayed steps run on that thread.
   */
  private final Handler handler;
  private Callback callback;

  private byte[] key;
  /**
   * aAuth is the phone's random seed and bAuth the beacon's reply, each an unsigned 32-bit value
   * held in a long.
   */
  private long aAuth, bAuth;

  public BeaconAuthentication(BlueRock blueRock, MacAddress macAddress, AuthService authService, VersionService versionService) {
    this.blueRock = blueRock;
    this.macAddress = macAddress;
    this.authService = authService;
    this.versionService = versionService;
    this.handler = new Handler();
  }

  public void start(Callback callback) {
    String majorVersion = versionService.getSoftwareVersion();
    boolean inBootloaderMode = versionService.isBootloader();
    // Skips the first character and parses up to the first dot, so a version like v3.2.1 yields 3;
    // a string with no dot makes substring throw.
    int semverMajor =  Utils.parseInt(
      majorVersion.substring(1, majorVersion.indexOf('.'))
    );

    // Firmware 3.x and later, outside the bootloader, uses the new fixed key
    byte[] encryptionKey = !inBootloaderMode && semverMajor >= 3
        ? AuthMath.NEW_FIXED_KEY
        : AuthMath.FIXED_KEY;
    generateSeed(encryptionKey, callback);
  }

  private void generateSeed(final byte[] encryptionKey, final Callback callback) {
    this.key = encryptionKey;
    this.callback = callback;

    // This failure is reported synchronously from within start, before anything is written.
    if (!authService.isAvailable()) {
      L.w("Authentication service is not available on the beacon");
      callback.onAuthenticationFailed(
        new EstimoteException("Authentication service is not available on the beacon")
      );
      return;
    }

    aAuth = AuthMath.randomUnsignedInt();
    BluetoothGattCharacteristic seedChar = authService.getAuthSeedCharacteristic();
    // The secret derived from aAuth is written as a UINT32 at offset 0 of the seed characteristic.
    seedChar.setValue(AuthMath.firstStepSecret(aAuth), BluetoothGattCharacteristic.FORMAT_UINT32, 0);
    blueRock.writeCharacteristic(seedChar,
        new BlueRock.OperationCallback<BluetoothGattCharacteristic>() {
          @Override public void onSuccess(BluetoothGattCharacteristic characteristic) {
            onSeedWriteCompleted(characteristic);
          }

          @Override public void onFailure(GattError gattError, int status) {
            L.w("Authentication failed: seed not negotiated");
            callback.onAuthenticationFailed(
              new EstimoteException("Authentication failed: seed not negotiated")
            );
          }
        });
  }

  private void onSeedWriteCompleted(final BluetoothGattCharacteristic characteristic) {
    // Reads the reply 500 ms after the seed write succeeds, on the handler's thread, rather than
    // directly inside the GATT callback.
    handler.postDelayed(new Runnable() {
      @Override public void run() {
        blueRock.readCharacteristic(characteristic,
            new BlueRock.OperationCallback<BluetoothGattCharacteristic>() {
              @Override
              public void onSuccess(BluetoothGattCharacteristic characteristic) {
                onBeaconSeedResponse(characteristic);
              }

              @Override public void onFailure(GattError gattError, int status) {
                L.w("Auth failed: could not read beacon's response to seed");
                callback.onAuthenticationFailed(
                  new EstimoteException("Auth failed: could not read beacon's response to seed")
                );
              }
            });
      }
    }, 500);
  }

  private void onBeaconSeedResponse(BluetoothGattCharacteristic characteristic) {
    // getIntValue hands back the 32 bits as a signed int, so fromIntBits restores the unsigned
    // value: bits of -1 become 4294967295.
    bAuth = UnsignedInteger.fromIntBits(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0)).longValue();

    BluetoothGattCharacteristic vectorChar = authService.getAuthVectorCharacteristic();
    // Relies on aAuth and key having been set by generateSeed earlier in the same run.
    vectorChar.setValue(
        AuthMath.secondStepSecret(aAuth, bAuth, macAddress, key)
    );

    blueRock.writeCharacteristic(vectorChar,
        new BlueRock.OperationCallback<BluetoothGattCharacteristic>() {
          @Override
          public void onSuccess(final BluetoothGattCharacteristic characteristic) {
            onAuthenticationCompleted();
          }

          @Override public void onFailure(GattError gattError, int status) {
            L.w("Authentication failed: auth source write failed");
            callback.onAuthenticationFailed(
              new EstimoteException("Authentication failed: auth source write failed")
            );
          }
        });
  }

  private void onAuthenticationCompleted() {
    // Success is reported 500 ms after the vector write succeeds, so onAuthenticated runs on the
    // handler's thread.
    handler.postDelayed(new Runnable() {
      @Override public void run() {
        callback.onAuthenticated();
      }
    }, 500);
  }

  public interface Callback {

    void onAuthenticated();

    void onAuthenticationFailed(EstimoteException exception);
  }
}
