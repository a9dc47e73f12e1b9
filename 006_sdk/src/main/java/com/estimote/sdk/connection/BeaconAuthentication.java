/*
 * Authenticates with a beacon through a two-step challenge exchange over GATT. start picks a key
 * from the firmware version. generateSeed writes a random seed, and after 500 ms the beacon's
 * reply is read. A second secret built from both seeds, the MAC address and the key is then
 * written, and after another 500 ms the callback is told of success. The steps chain through
 * BlueRock callbacks and share aAuth, bAuth, key and callback in fields, so calling start again
 * overwrites the state of a run already in progress. Each failing step reports through
 * onAuthenticationFailed and ends the chain.
 */
package com.estimote.sdk.connection;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

import com.estimote.sdk.MacAddress;
import com.estimote.sdk.Utils;
import com.estimote.sdk.connection.internal.AuthService;
import com.estimote.sdk.connection.internal.VersionService;
import com.estimote.sdk.connection.internal.bluerock.BlueRock;
import com.estimote.sdk.exception.EstimoteException;
import com.estimote.sdk.internal.UnsignedInteger;
import com.estimote.sdk.internal.utils.AuthMath;
import com.estimote.sdk.internal.utils.L;

public class BeaconAuthentication {
  private final BlueRock blueRock;
  private final MacAddress macAddress;
  private final AuthService authService;
  private final VersionService versionService;
  /**
   * Created in the constructor, so it binds to that thread's Looper. Delayed steps and the success
   * callback run on that thread.
   */
  private final Handler handler;

  /**
   * Unsigned 32-bit seed values are kept in long so that values above 2^31 stay positive.
   */
  private long aAuth;
  private long bAuth;
  private byte[] key;
  private Callback callback;

  public BeaconAuthentication(BlueRock blueRock, MacAddress macAddress,
      AuthService authService, VersionService versionService) {
    this.blueRock = blueRock;
    this.macAddress = macAddress;
    this.authService = authService;
    this.versionService = versionService;
    this.handler = new Handler();
  }

  /**
   * Starts authentication process for Beacon.
   */
  public void start(final Callback callback) {
    String semver = versionService.getSoftwareVersion();
    boolean bootloader = versionService.isBootloader();
    // Takes the text between the first character and the first dot. For example, "v3.2.1" gives
    // substring(1, 2) = "3", so major is 3. A version string with no dot makes indexOf return -1,
    // and substring then throws.
    int major = Utils.parseInt(semver.substring(1, semver.indexOf('.')));
    // NEW_FIXED_KEY is used only for application firmware of major version 3 or higher. Bootloader
    // mode or an older major version falls back to FIXED_KEY.
    byte[] key = (!bootloader && major >= 3) ? AuthMath.NEW_FIXED_KEY : AuthMath.FIXED_KEY;

    generateSeed(key, callback);
  }

  // step 1: generate Auth seed and send it to Estimote Beacon
  private void generateSeed(byte[] key, final Callback callback) {
    this.key = key;
    this.callback = callback;

    // Checked before any write. When the service is missing, failure is reported immediately, with
    // nothing sent.
    if (!authService.isAvailable()) {
      L.w("Authentication service is not available on the beacon");
      callback.onAuthenticationFailed(
          new EstimoteException("Authentication service is not available on the beacon"));
      return;
    }

    aAuth = AuthMath.randomUnsignedInt();
    BluetoothGattCharacteristic seedChar = authService.getAuthSeedCharacteristic();
    // The seed characteristic receives the first-step secret derived from aAuth, written as UINT32
    // at offset 0.
    seedChar.setValue(AuthMath.firstStepSecret(aAuth), BluetoothGattCharacteristic.FORMAT_UINT32, 0);
    blueRock.writeCharacteristic(seedChar, new BlueRock.OperationCallback() {
      @Override
      public void onSuccess(BluetoothGattCharacteristic characteristic) {
        onSeedWriteCompleted(characteristic);
      }

      @Override
      public void onFailure() {
        L.w("Authentication failed: seed not negotiated");
        callback.onAuthenticationFailed(
            new EstimoteException("Authentication failed: seed not negotiated"));
      }
    });
  }

  // Reads the beacon's response to the seed after a short delay.
  private void onSeedWriteCompleted(final BluetoothGattCharacteristic characteristic) {
    // Waits 500 ms, then reads the same characteristic that was just written, where the beacon
    // places its answer.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        blueRock.readCharacteristic(characteristic, new BlueRock.OperationCallback() {
          @Override
          public void onSuccess(BluetoothGattCharacteristic characteristic) {
            onBeaconSeedResponse(characteristic);
          }

          @Override
          public void onFailure() {
            L.w("Auth failed: could not read beacon's response to seed");
            callback.onAuthenticationFailed(
                new EstimoteException("Auth failed: could not read beacon's response to seed"));
          }
        });
      }
    }, 500);
  }

  // step 2: read Beacon's response and use it + keys to write back to it
  private void onBeaconSeedResponse(BluetoothGattCharacteristic characteristic) {
    // The UINT32 reading arrives in an Integer. fromIntBits reinterprets the bits as unsigned, so
    // bits 0xFFFFFFFF become 4294967295 rather than -1.
    Integer value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
    bAuth = UnsignedInteger.fromIntBits(value).longValue();

    BluetoothGattCharacteristic authVectorChar = authService.getAuthVectorCharacteristic();
    // Depends on aAuth from step 1 and on the key chosen in start, both read from fields.
    authVectorChar.setValue(AuthMath.secondStepSecret(aAuth, bAuth, macAddress, key));
    blueRock.writeCharacteristic(authVectorChar, new BlueRock.OperationCallback() {
      @Override
      public void onSuccess(BluetoothGattCharacteristic characteristic) {
        onAuthenticationCompleted();
      }

      @Override
      public void onFailure() {
        L.w("Authentication failed: auth source write failed");
        callback.onAuthenticationFailed(
            new EstimoteException("Authentication failed: auth source write failed"));
      }
    });
  }

  private void onAuthenticationCompleted() {
    // Success is reported only after a further 500 ms, and it runs on the handler's thread.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        callback.onAuthenticated();
      }
    }, 500);
  }

  /**
   * Receives the outcome of start. Each failure carries an EstimoteException whose message names
   * the step that failed.
   */
  public interface Callback {
    void onAuthenticated();

    void onAuthenticationFailed(EstimoteException e);
  }
}
