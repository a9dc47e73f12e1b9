/*
 * Authenticates to a beacon by relaying a challenge between the beacon and the cloud over GATT.
 * start reads the beacon's challenge and sends it to the cloud as hex. The cloud's response is
 * decoded, written back to the same challenge characteristic, and then the auth-level
 * characteristic is read to see whether the beacon accepted it. If the beacon rejects it and the
 * cloud also supplied a second response, that one is tried once before failing. Each step runs
 * inside the previous step's asynchronous callback, and each path ends in a single call on the
 * caller's callback.
 */
package com.estimote.sdk.connection.internal;

import android.bluetooth.BluetoothGattCharacteristic;

import com.estimote.sdk.MacAddress;
import com.estimote.sdk.cloud.CloudCallback;
import com.estimote.sdk.cloud.internal.BeaconAuthorization;
import com.estimote.sdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.sdk.connection.BeaconAuthentication;
import com.estimote.sdk.connection.internal.bluerock.BlueRock;
import com.estimote.sdk.exception.EstimoteException;
import com.estimote.sdk.exception.EstimoteServerException;
import com.estimote.sdk.internal.utils.L;
import com.estimote.sdk.repackaged.okio_v1_3_0.okio.ByteString;

public class BeaconCloudAuthentication {

  /**
   * blueRock performs the asynchronous characteristic reads and writes, and reports each result
   * through an OperationCallback.
   */
  private final BlueRock blueRock;
  private final MacAddress macAddress;
  /**
   * Supplies the challenge, level and key-change characteristics; their lookups are used without
   * null checks, so the service must expose all three.
   */
  private final CloudAuthService cloudAuthService;

  public BeaconCloudAuthentication(BlueRock blueRock,
                                   MacAddress macAddress,
                                   CloudAuthService cloudAuthService) {
    this.blueRock = blueRock;
    this.macAddress = macAddress;
    this.cloudAuthService = cloudAuthService;
  }

  /**
   * Returns at once, and the outcome arrives later through callback.
   */
  public void start(final BeaconAuthentication.Callback callback) {
    readAuthChallenge(callback);
  }

  private void readAuthChallenge(final BeaconAuthentication.Callback callback) {
    BluetoothGattCharacteristic authChallengeChar =
        cloudAuthService.getCharacteristic(EstimoteUuid.CLOUD_AUTH_CHALLENGE_CHAR);
    blueRock.readCharacteristic(authChallengeChar, new BlueRock.OperationCallback() {
      @Override public void onSuccess(BluetoothGattCharacteristic characteristic) {
        // The raw challenge bytes go to the cloud as lowercase hex, e.g. bytes 0x0A 0xFF become
        // "0aff".
        sendChallengeToCloud(ByteString.of(characteristic.getValue()).hex(), callback);
      }

      @Override public void onFailure() {
        L.w("Cloud auth: could not obtain auth challenge");
        // A failed read ends the flow before any cloud request is made.
        callback.onAuthenticationFailed(new EstimoteException("Could not obtain auth challenge"));
      }
    });
  }

  private void sendChallengeToCloud(final String challenge, final BeaconAuthentication.Callback callback) {
    InternalEstimoteCloud.getInstance()
        .getBeaconAuthorization(macAddress, challenge, new CloudCallback<BeaconAuthorization>() {
          @Override public void success(BeaconAuthorization beaconAuthorization) {
            sendResponseToBeacon(beaconAuthorization, callback);
          }

          @Override public void failure(EstimoteServerException serverException) {
            L.e("Cloud auth: could not obtain auth challenge response from Cloud", serverException);
            // The server exception is only logged, and the caller receives a generic
            // EstimoteException.
            callback.onAuthenticationFailed(new EstimoteException("Could not obtain auth challenge from Cloud"));
          }
        });
  }

  private void sendResponseToBeacon(final BeaconAuthorization beaconAuthorization,
                                    final BeaconAuthentication.Callback callback) {
    // The first attempt uses the cloud's primary challengeResponse.
    sendChallengeAndCheckAuthLevel(beaconAuthorization.challengeResponse, new CheckLevelCallback() {
      @Override public void onAuthenticated() {
        callback.onAuthenticated();
      }

      @Override public void onAuthenticationFailed(EstimoteException exception) {
        // Only a definite rejection (level byte other than 0xFF) reaches here; a read or write
        // failure goes to onFailure below and is reported without a retry.
        if (beaconAuthorization.newChallengeResponse != null) {
          // try to authenticate with a new key
          sendChallengeAndCheckAuthLevel(
              beaconAuthorization.newChallengeResponse,
              new CheckLevelCallback() {
                @Override public void onAuthenticated() {
                  callback.onAuthenticated();
                }

                @Override public void onAuthenticationFailed(EstimoteException exception) {
                  L.w("Authentication to beacon is desynchronized (new key)");
                  callback.onAuthenticationFailed(new EstimoteException(
                      "Authentication to beacon failed. Beacon is desynchronized. Please reach help@beacons.example."
                  ));
                }

                // A transport failure on the second attempt is reported separately from a
                // rejection, so the caller can tell the beacon did not answer.
                @Override public void onFailure() {
                  callback.onAuthenticationFailed(new EstimoteException("Could not check for second time challenge response"));
                }
              });
        } else {
          L.w("Authentication to beacon is desynchronized (new key not available)");
          callback.onAuthenticationFailed(new EstimoteException(
              "Authentication to beacon failed. Beacon is desynchronized. Please reach help@beacons.example."
          ));
        }
      }

      @Override public void onFailure() {
        callback.onAuthenticationFailed(new EstimoteException("Could not check challenge response"));
      }
    });
  }

  /**
   * Decodes the hex key and writes it to the vector-change characteristic; the caller is told it
   * is authenticated whether the write succeeds or fails, and a failed write is only logged.
   */
  private void changeAuthKeyInBeacon(String newKeyEncrypted,
                                     final BeaconAuthentication.Callback callback) {
    BluetoothGattCharacteristic changeKeyCharacteristic =
        cloudAuthService.getCharacteristic(EstimoteUuid.CLOUD_AUTH_VECTOR_CHANGE_CHAR);
    // Okio's decodeHex needs an even-length hex string, e.g. "0aff" becomes two bytes.
    changeKeyCharacteristic.setValue(ByteString.decodeHex(newKeyEncrypted).toByteArray());
    blueRock.writeCharacteristic(changeKeyCharacteristic, new BlueRock.OperationCallback() {
      @Override public void onSuccess(BluetoothGattCharacteristic characteristic) {
        callback.onAuthenticated();
      }

      @Override public void onFailure() {
        L.w("Unable to change auth key in beacon");
        callback.onAuthenticated();
      }
    });
  }

  private void sendChallengeAndCheckAuthLevel(String authChallengeResponse,
                                              final CheckLevelCallback callback) {
    BluetoothGattCharacteristic authChallengeChar =
        cloudAuthService.getCharacteristic(EstimoteUuid.CLOUD_AUTH_CHALLENGE_CHAR);
    // The response goes into the same challenge characteristic the challenge was read from,
    // replacing its cached value before the write.
    authChallengeChar.setValue(ByteString.decodeHex(authChallengeResponse).toByteArray());

    blueRock.writeCharacteristic(authChallengeChar, new BlueRock.OperationCallback() {
      @Override public void onSuccess(BluetoothGattCharacteristic characteristic) {
        // The level is read only after the write completes, so it reflects the response just
        // written.
        final BluetoothGattCharacteristic cloudAuthLevelChar =
            cloudAuthService.getCharacteristic(EstimoteUuid.CLOUD_AUTH_LEVEL_CHAR);
        blueRock.readCharacteristic(cloudAuthLevelChar, new BlueRock.OperationCallback() {
          @Override public void onSuccess(BluetoothGattCharacteristic characteristic) {
            // a first byte of 0xFF means the beacon accepted the response
            boolean challengesAreMatched = characteristic.getValue()[0] == -1;
            if (challengesAreMatched) {
              callback.onAuthenticated();
            } else {
              callback.onAuthenticationFailed(new EstimoteException("Cloud challenge is invalid"));
            }
          }

          @Override public void onFailure() {
            callback.onFailure();
          }
        });
      }

      @Override public void onFailure() {
        L.e("Auth cloud: could not write challenge response");
        callback.onFailure();
      }
    });
  }

  /**
   * Separates a beacon rejection (onAuthenticationFailed) from a failed GATT operation
   * (onFailure), which lets sendResponseToBeacon retry only on a rejection.
   */
  private interface CheckLevelCallback {
    public void onAuthenticated();
    public void onAuthenticationFailed(EstimoteException exception);
    public void onFailure();
  }
}
