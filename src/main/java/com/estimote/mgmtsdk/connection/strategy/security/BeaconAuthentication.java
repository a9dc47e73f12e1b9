/*
 * Authenticates a BLE connection to a beacon through a fixed chain of GATT operations on its
 * authentication service, using a built-in key chosen from the firmware version. start picks the
 * key, generateSeed writes a random seed, onSeedWriteCompleted reads the beacon's answer after a
 * 500 ms delay, onBeaconSeedResponse writes a secret derived from both seeds, the MAC address and
 * the key, and onAuthenticationCompleted reports success after another 500 ms. Each step starts
 * only from the previous step's success callback, and each failing step ends the run with one
 * onAuthenticationFailed call. The key, the callback and both seeds are fields shared across these
 * steps, so calling start again before a run finishes overwrites them.
 */
package com.estimote.mgmtsdk.connection.strategy.security;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.os.Handler;

import com.estimote.coresdk.common.exception.EstimoteException;
import com.estimote.coresdk.common.internal.utils.AuthMath;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.connection.bluerock.BlueRock;
import com.estimote.coresdk.connection.gatt.GattError;
import com.estimote.coresdk.observation.region.RegionUtils;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.google.common.primitives.UnsignedInteger;
import com.estimote.mgmtsdk.connection.protocol.characteristic.AuthService;
import com.estimote.mgmtsdk.connection.protocol.characteristic.VersionService;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BeaconAuthentication {

  private final BlueRock blueRock;
  /**
   * Created in the constructor, so both delayed steps run on the Looper of the constructing
   * thread; constructing on a thread without a Looper throws.
   */
  private final Handler handler;

  private final MacAddress macAddress;
  private final AuthService authService;
  private final VersionService versionService;

  // data used during authentication process
  private Callback callback;
  private byte[] key;
  /**
   * Random seed from this side, kept in a long so it holds the full unsigned 32-bit range; needed
   * again for the second step.
   */
  private long aAuth;
  /**
   * Beacon's seed read back from the seed characteristic, also held as an unsigned 32-bit value in
   * a long.
   */
  private long bAuth;

  public BeaconAuthentication(BlueRock blueRock, MacAddress macAddress,
                              AuthService authService, VersionService versionService) {
    this.blueRock = blueRock;
    this.macAddress = macAddress;
    this.authService = authService;
    this.versionService = versionService;

    handler = new Handler();
  }

  public void start(Callback callback) {
    String softwareVersion = versionService.getSoftwareVersion();
    boolean isBootloader = versionService.isBootloader();

    // Skips the first character and takes everything up to the first dot, e.g. "A3.1.0" gives "3";
    // a version with no dot makes indexOf return -1 and substring throw.
    int majorVersion = RegionUtils.parseInt(softwareVersion.substring(1, softwareVersion.indexOf('.')));

    // Firmware 3 or newer running normally gets NEW_FIXED_KEY; a bootloader of any version, or
    // firmware below 3, gets FIXED_KEY.
    byte[] key = (!isBootloader && majorVersion >= 3)
        ? AuthMath.NEW_FIXED_KEY : AuthMath.FIXED_KEY;

    generateSeed(key, callback);
  }

  private void generateSeed(byte[] key, final Callback callback) {
    this.key = key;
    this.callback = callback;

    // Key and callback are stored before this check so the later steps can reach them; when the
    // service is missing, the run ends here without any GATT traffic.
    if (!authService.isAvailable()) {
      L.w("Authentication service is not available on the beacon");
      callback.onAuthenticationFailed(
          new EstimoteException("Authentication service is not available on the beacon"));
      return;
    }

    aAuth = AuthMath.randomUnsignedInt();
    final BluetoothGattCharacteristic seedChar = authService.getAuthSeedCharacteristic();
    // Encodes the first-step value as a four-byte unsigned integer at offset 0 of the seed
    // characteristic.
    seedChar.setValue(AuthMath.firstStepSecret(aAuth), BluetoothGattCharacteristic.FORMAT_UINT32, 0);

    blueRock.writeCharacteristic(seedChar, new BlueRock.OperationCallback<BluetoothGattCharacteristic>() {
      @Override
      public void onSuccess(BluetoothGattCharacteristic characteristic) {
        onSeedWriteCompleted(characteristic);
      }

      @Override
      public void onFailure(GattError error, int status) {
        L.w("Authentication failed: seed not negotiated");
        callback.onAuthenticationFailed(new EstimoteException("Authentication failed: seed not negotiated"));
      }
    });
  }

  private void onSeedWriteCompleted(final BluetoothGattCharacteristic seedChar) {
    // Delay between operations
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        // Reads back the same seed characteristic that was just written; its value is now the
        // beacon's reply.
        blueRock.readCharacteristic(seedChar, new BlueRock.OperationCallback<BluetoothGattCharacteristic>() {
          @Override
          public void onSuccess(BluetoothGattCharacteristic characteristic) {
            onBeaconSeedResponse(characteristic);
          }

          @Override
          public void onFailure(GattError error, int status) {
            L.w("Auth failed: could not read beacon's response to seed");
            callback.onAuthenticationFailed(new EstimoteException("Auth failed: could not read beacon's response to seed"));
          }
        }
        );
      }
    }, 500);
  }

  private void onBeaconSeedResponse(BluetoothGattCharacteristic authSeedResponse) {
    // deserialize beacons auth seed part
    Integer intValue = authSeedResponse.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
    // A UINT32 arrives in a signed Integer, so large values come back negative; fromIntBits
    // reinterprets the bits, e.g. 0xFFFFFFFF read as -1 becomes 4294967295.
    bAuth = UnsignedInteger.fromIntBits(intValue).longValue();

    // calculate second step from key invokation and
    // write it into auth vector
    BluetoothGattCharacteristic authVector = authService.getAuthVectorCharacteristic();

    // Combines both seeds, the MAC address and the key chosen in start; bAuth is set only just
    // above, so this step depends on the seed read having completed.
    byte[] auth = AuthMath.secondStepSecret(aAuth, bAuth, macAddress, key);
    authVector.setValue(auth);

    blueRock.writeCharacteristic(authVector, new BlueRock.OperationCallback<BluetoothGattCharacteristic>() {
      @Override
      public void onSuccess(BluetoothGattCharacteristic characteristic) {
        onAuthenticationCompleted();
      }

      @Override
      public void onFailure(GattError error, int status) {
        L.w("Authentication failed: auth source write failed");
        callback.onAuthenticationFailed(new EstimoteException("Authentication failed: auth source write failed"));
      }
    });
  }

  private void onAuthenticationCompleted() {
    // Delay between operations
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        callback.onAuthenticated();
      }
    }, 500);
  }

  /**
   * Receives the single outcome of a run; the cloud-based flow reports through this same
   * interface.
   */
  public interface Callback {
    void onAuthenticationFailed(EstimoteException error);

    void onAuthenticated();
  }

}
