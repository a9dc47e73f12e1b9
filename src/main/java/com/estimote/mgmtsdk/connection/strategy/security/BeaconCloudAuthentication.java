/*
 * Authenticates to a beacon with a cloud-issued answer to the beacon's challenge.
 * readAuthChallenge reads the challenge characteristic and hex-encodes its bytes,
 * sendChallengeToCloud asks the cloud for an authorization for this MAC address and challenge, and
 * sendResponseToBeacon writes the returned response through sendChallengeAndCheckAuthLevel, which
 * reads the auth level characteristic to learn the result. If the beacon rejects the first
 * response and the cloud supplied a second one, the second is tried once. Every step continues
 * only from the previous callback, and the caller's callback receives one outcome per run.
 */
package com.estimote.mgmtsdk.connection.strategy.security;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

import com.estimote.coresdk.cloud.api.CloudCallback;
import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.cloud.model.BeaconAuthorization;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.common.exception.EstimoteException;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.connection.bluerock.BlueRock;
import com.estimote.coresdk.connection.bluerock.BlueRock.OperationCallback;
import com.estimote.coresdk.connection.gatt.GattError;
import com.estimote.coresdk.recognition.utils.MacAddress;
import okio.ByteString;
import com.estimote.mgmtsdk.connection.protocol.characteristic.CloudAuthService;
import com.estimote.mgmtsdk.connection.protocol.characteristic.EstimoteUuid;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class BeaconCloudAuthentication {

  private final BlueRock blueRock;
  private final CloudAuthService cloudAuthService;
  private final MacAddress macAddress;

  public BeaconCloudAuthentication(BlueRock blueRock, MacAddress macAddress, CloudAuthService cloudAuthService) {
    this.blueRock = blueRock;
    this.macAddress = macAddress;
    this.cloudAuthService = cloudAuthService;
  }

  public void start(BeaconAuthentication.Callback callback) {
    readAuthChallenge(callback);
  }

  private void readAuthChallenge(final BeaconAuthentication.Callback callback) {
    BluetoothGattCharacteristic authChallengeCharacteristic =
        cloudAuthService.getCharacteristic(EstimoteUuid.CLOUD_AUTH_CHALLENGE_CHAR);

    blueRock.readCharacteristic(authChallengeCharacteristic, new OperationCallback<BluetoothGattCharacteristic>() {
      @Override
      public void onSuccess(BluetoothGattCharacteristic characteristic) {
        // The bytes are sent to the cloud as lowercase hex, e.g. {0x0A, 0xFF} becomes "0aff".
        sendChallengeToCloud(ByteString.of(characteristic.getValue()).hex(), callback);
      }

      @Override
      public void onFailure(GattError error, int status) {
        L.w("Cloud auth: could not obtain auth challenge");
        callback.onAuthenticationFailed(new EstimoteException("Could not obtain auth challenge"));
      }
    });
  }

  private void sendChallengeToCloud(String challenge, final BeaconAuthentication.Callback callback) {
    // A cloud error ends the run here, before anything is written to the beacon.
    InternalEstimoteCloud.getInstance()
        .getBeaconAuthorization(macAddress, challenge, new CloudCallback<BeaconAuthorization>() {
          @Override
          public void success(final BeaconAuthorization beaconAuthorization) {
            sendResponseToBeacon(beaconAuthorization, callback);
          }

          @Override
          public void failure(EstimoteCloudException exception) {
            L.e("Cloud auth: could not obtain auth challenge response from Cloud", exception);
            callback.onAuthenticationFailed(new EstimoteException("Could not obtain auth challenge from Cloud"));
          }
        });
  }

  private void sendResponseToBeacon(final BeaconAuthorization beaconAuthorization, final BeaconAuthentication.Callback callback) {
    // First attempt uses challengeResponse; a GATT failure here ends the run with no retry, while
    // a rejected response falls through to the second attempt below.
    sendChallengeAndCheckAuthLevel(beaconAuthorization.challengeResponse, new CheckLevelCallback() {
      @Override
      public void onAuthenticated() {
        callback.onAuthenticated();
      }

      @Override
      public void onAuthenticationFailed(EstimoteException error) {
        // A rejection when the cloud gave no second response is reported as desynchronization at
        // once.
        if (beaconAuthorization.newChallengeResponse != null) {
          CheckLevelCallback checkLevelCallback = new CheckLevelCallback() {
            @Override
            public void onAuthenticated() {
              callback.onAuthenticated();
            }

            @Override
            public void onAuthenticationFailed(EstimoteException error) {
              L.w("Authentication to beacon is desynchronized (new key)");
              callback.onAuthenticationFailed(new EstimoteException("Authentication to beacon failed. Beacon is desynchronized. Please reach support@beacons.example."));
            }

            @Override
            public void onFailure() {
              callback.onAuthenticationFailed(new EstimoteException("Could not check for second time challenge response"));
            }
          };
          // Second and last attempt; a rejection here also ends as desynchronization, with no
          // further retry.
          sendChallengeAndCheckAuthLevel(beaconAuthorization.newChallengeResponse, checkLevelCallback);

        } else {
          L.w("Authentication to beacon is desynchronized (new key not available)");
          callback.onAuthenticationFailed(new EstimoteException("Authentication to beacon failed. Beacon is desynchronized. Please reach support@beacons.example."));
        }
      }

      @Override
      public void onFailure() {
        callback.onAuthenticationFailed(new EstimoteException("Could not check challenge response"));
      }
    });
  }

  private void changeAuthKeyInBeacon(String vectorChangeEncrypted, final BeaconAuthentication.Callback callback) {
    BluetoothGattCharacteristic vectorChangeChar =
        cloudAuthService.getCharacteristic(EstimoteUuid.CLOUD_AUTH_VECTOR_CHANGE_CHAR);

    vectorChangeChar.setValue(ByteString.decodeHex(vectorChangeEncrypted).toByteArray());
    blueRock.writeCharacteristic(vectorChangeChar, new OperationCallback<BluetoothGattCharacteristic>() {
      @Override
      public void onSuccess(BluetoothGattCharacteristic characteristic) {
        callback.onAuthenticated();
      }

      @Override
      public void onFailure(GattError error, int status) {
        L.w("Unable to change auth key in beacon");
        callback.onAuthenticated();
      }
    });
  }

  /**
   * Writes the hex-decoded response, then reads the auth level. The three callback methods tell
   * apart an accepted response, a rejected one, and a GATT failure in either the write or the
   * read, so callers can retry only on a rejection.
   */
  private void sendChallengeAndCheckAuthLevel(String challengeResponse, final CheckLevelCallback callback) {
    BluetoothGattCharacteristic cloudAuthResponseChar =
        cloudAuthService.getCharacteristic(EstimoteUuid.CLOUD_AUTH_CHALLENGE_CHAR);

    // write response to challenge
    cloudAuthResponseChar.setValue(ByteString.decodeHex(challengeResponse).toByteArray());
    blueRock.writeCharacteristic(cloudAuthResponseChar, new OperationCallback<BluetoothGattCharacteristic>() {
      @Override
      public void onSuccess(BluetoothGattCharacteristic characteristic) {
        // check auth level
        final BluetoothGattCharacteristic authLevelCharacteristic =
            cloudAuthService.getCharacteristic(EstimoteUuid.CLOUD_AUTH_LEVEL_CHAR);

        blueRock.readCharacteristic(authLevelCharacteristic, new OperationCallback<BluetoothGattCharacteristic>() {
          @Override
          public void onSuccess(BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue();
            // Only a first byte of 0xFF counts as accepted; any other value, e.g. 0x00, is a
            // rejection. The read value needs at least one byte.
            boolean isAuthenticationSuccessful = (value[0] == (byte) 0xFF);

            if (isAuthenticationSuccessful) {
              callback.onAuthenticated();
            } else {
              callback.onAuthenticationFailed(new EstimoteException("Cloud challenge is invalid"));
            }
          }

          @Override
          public void onFailure(GattError error, int status) {
            callback.onFailure();
          }
        });
      }

      @Override
      public void onFailure(GattError error, int status) {
        L.e("Auth cloud: could not write challenge response");
        callback.onFailure();
      }
    });
  }

  /**
   * Three-way result of one write-and-check; onFailure carries no error because each caller builds
   * its own message.
   */
  private interface CheckLevelCallback {
    void onAuthenticated();

    void onAuthenticationFailed(EstimoteException error);

    void onFailure();
  }
}
