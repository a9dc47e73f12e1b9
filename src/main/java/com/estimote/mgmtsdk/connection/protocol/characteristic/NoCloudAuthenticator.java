/*
 * Authenticates offline with a fixed key in two steps. It writes a secret derived from a random
 * value to the seed characteristic, waits, reads the beacon's seed back, and writes a second
 * secret, computed from both values, the MAC address and the key, to the vector characteristic.
 * Delays run through a main-looper Handler, and the random and read values are kept in fields
 * between the asynchronous steps.
 */
package com.estimote.mgmtsdk.connection.protocol.characteristic;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;

import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.common.internal.utils.AuthMath;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.estimote.coresdk.repackaged.android_21.ByteUtils;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.protocol.Protocol;
import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternal;
import com.estimote.mgmtsdk.connection.strategy.security.DeviceAuthenticator;
import com.estimote.mgmtsdk.feature.settings.mapping.PropertyId;

class NoCloudAuthenticator implements DeviceAuthenticator {

  private InternalEstimoteCloud cloud;
  private MacAddress macAddress;
  private long aAuth;
  private long bAuth;
  private byte[] key;
  private Handler handler;

  public NoCloudAuthenticator(Context context, MacAddress macAddress, boolean oldKey) {
    this.cloud = InternalEstimoteCloud.getInstance();
    this.macAddress = macAddress;
    this.handler = new Handler(context.getMainLooper());
    // oldKey is true for firmware with a major version below 3 and picks the older fixed key.
    this.key = oldKey ? AuthMath.FIXED_KEY : AuthMath.NEW_FIXED_KEY;
  }

  @Override public void authenticate(final DeviceConnectionInternal connection, final AuthCallback callback) {
    aAuth = AuthMath.randomUnsignedInt();
    // The first-step secret is serialized in the UINT32 format before the write.
    byte[] firstStep = ByteUtils.toByteArray(AuthMath.firstStepSecret(aAuth), BluetoothGattCharacteristic.FORMAT_UINT32);
    connection.writeProperty(new PropertyId<>(EstimoteUuid.AUTH_SEED_CHAR), firstStep, new Protocol.WriteCallback() {
      @Override
      public void onSuccess() {
        onSeedWrite(connection, callback);
      }

      @Override
      public void onFailure(DeviceConnectionException exception) {
        callback.onFailure(exception);
      }
    });
  }

  private void onSeedWrite(final DeviceConnectionInternal connection, final AuthCallback callback) {
    // Give the device time before reading its seed response
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        connection.readProperty(new PropertyId<>(EstimoteUuid.AUTH_SEED_CHAR), new Protocol.ReadCallback() {
          @Override
          public void onSuccess(byte[] value) {
            onSeedResponse(value, connection, callback);
          }

          @Override
          public void onFailure(DeviceConnectionException exception) {
            callback.onFailure(exception);
          }
        });
      }
    }, 500);
  }

  private void onSeedResponse(byte[] value, final DeviceConnectionInternal connection, final AuthCallback callback) {
    // The beacon's reply is read as a little-endian unsigned 32-bit value.
    bAuth = getUnsignedInt32(value);
    byte[] secondStep = AuthMath.secondStepSecret(aAuth, bAuth, macAddress, key);
    connection.writeProperty(new PropertyId<>(EstimoteUuid.AUTH_VECTOR_CHAR), secondStep, new Protocol.WriteCallback() {
      @Override
      public void onSuccess() {
        // Success is reported only 500 ms after the vector write completes, on the main looper.
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            callback.onSuccess();
          }
        }, 500);
      }

      @Override
      public void onFailure(DeviceConnectionException exception) {
        callback.onFailure(exception);
      }
    });
  }

  private static int unsignedByteToInt(byte b) {
    return b & 0xFF;
  }

  /**
   * Needs at least four bytes; byte 0 is least significant, e.g. {0x01, 0x02, 0x00, 0x00} gives 1
   * + 2 × 256 = 513.
   */
  private static long getUnsignedInt32(byte[] bytes) {
    return unsignedByteToInt(bytes[0]) +
        (unsignedByteToInt(bytes[1]) << 8) +
        (unsignedByteToInt(bytes[2]) << 16) +
        (unsignedByteToInt(bytes[3]) << 24);
  }
}
