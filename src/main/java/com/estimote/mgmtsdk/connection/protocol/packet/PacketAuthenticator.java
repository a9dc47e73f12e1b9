/*
 * Authenticates a connected device through a chain of asynchronous property reads and writes
 * checked against the cloud client. The device's challenge goes to the cloud, and the cloud's
 * response is written back. The auth level is then checked, and the cloud's own challenge is sent
 * to the device so the cloud can verify the device's answer. Each step starts only from the
 * previous step's success callback, so the order is fixed, and any failure ends the chain with one
 * callback.onFailure. Bytes reach the cloud as lowercase hex strings via okio ByteString.
 */
package com.estimote.mgmtsdk.connection.protocol.packet;

import com.estimote.coresdk.cloud.api.CloudCallback;
import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.cloud.model.ChallengeResponse;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.recognition.utils.DeviceId;
import okio.ByteString;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.protocol.Protocol;
import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternal;
import com.estimote.mgmtsdk.connection.strategy.security.DeviceAuthenticator;

public class PacketAuthenticator implements DeviceAuthenticator {

  // uses the Packet Protocol.

  private DeviceId deviceId;
  private InternalEstimoteCloud cloud;

  public PacketAuthenticator(DeviceId deviceId) {
    this.deviceId = deviceId;
    // The cloud client is obtained from getInstance here rather than passed in.
    this.cloud = InternalEstimoteCloud.getInstance();
  }

  @Override
  public void authenticate(final DeviceConnectionInternal connection, final AuthCallback callback) {
    // Step 1: writes a single 0xFF byte to 0x8001, and only on success reads the device challenge.
    connection.writeProperty(DevicePropertyIds.REMOTE_SENDS_AUTH_LEVEL_REQUEST, new byte[]{(byte)0xFF}, new Protocol.WriteCallback() {
      @Override
      public void onSuccess() {
        getLocalChallenge(connection, callback);
      }
      @Override
      public void onFailure(DeviceConnectionException exception) {
        callback.onFailure(exception);
      }
    });
  }


  private void getLocalChallenge(final DeviceConnectionInternal connection, final AuthCallback callback) {
    // Step 2: reads the device's challenge from 0x8002.
    connection.readProperty(DevicePropertyIds.REMOTE_GETS_LOCAL_CHALLENGE, new Protocol.ReadCallback() {
      @Override
      public void onSuccess(byte[] data) {
        exchangeChallengeWithCloud(connection, data, callback);
      }

      @Override
      public void onFailure(DeviceConnectionException exception) {
        callback.onFailure(exception);
      }
    });
  }


  private void exchangeChallengeWithCloud(final DeviceConnectionInternal connection, byte[] challengeFromBeacon, final AuthCallback callback) {
    // Step 3: sends the raw challenge bytes to the cloud as lowercase hex, so bytes {0x0A, 0xFF}
    // become "0aff". A cloud failure is logged and wrapped in DeviceConnectionException.
    cloud.exchangeChallenges(deviceId, ByteString.of(challengeFromBeacon).hex(), new CloudCallback<ChallengeResponse>() {
      @Override
      public void success(ChallengeResponse response) {
        sendChallengeResponseToDevice(connection, response, callback);
      }

      @Override
      public void failure(EstimoteCloudException serverException) {
        L.e("Cloud auth: could not obtain auth challenge response from Cloud", serverException);
        callback.onFailure(new DeviceConnectionException(serverException));
      }
    });
  }

  private void sendChallengeResponseToDevice(final DeviceConnectionInternal connection, final ChallengeResponse beaconAuthorization, final AuthCallback callback) {
    // Step 4: the cloud replies with hex strings. challengeResponse is decoded to bytes for
    // 0x8003, while cloudChallenge stays in beaconAuthorization for the later write to 0x8004.
    connection.writeProperty(DevicePropertyIds.REMOTE_SENDS_LOCAL_CHALLENGE_RESPONSE, ByteString.decodeHex(beaconAuthorization.challengeResponse).toByteArray(), new Protocol.WriteCallback() {
      @Override
      public void onSuccess() {
        checkAuthLevel(connection, beaconAuthorization, callback);
      }

      @Override
      public void onFailure(DeviceConnectionException exception) {
        callback.onFailure(exception);
      }
    });
  }

  private void getRemoteChallengeFromDevice(final DeviceConnectionInternal connection, final AuthCallback callback) {
    // Step 7: reads 0x8005, the device's answer to the cloud challenge, and forwards the bytes
    // unchanged.
    connection.readProperty(DevicePropertyIds.REMOTE_GETS_REM_CHALLENGE_RESPONSE, new Protocol.ReadCallback() {
      @Override
      public void onSuccess(byte[] data) {
        sendChallengeResponseToCloud(connection, data, callback);
      }

      @Override
      public void onFailure(DeviceConnectionException exception) {
        callback.onFailure(exception);
      }
    });
  }

  private void sendChallengeResponseToCloud(final DeviceConnectionInternal connection, byte[] data, final AuthCallback callback) {
    // Step 8: the cloud verifies the device's answer, and only this success reaches
    // callback.onSuccess.
    cloud.verifyChallengeResponse(deviceId, ByteString.of(data).hex(), new CloudCallback<Void>() {
      @Override
      public void success(Void aVoid) {
        callback.onSuccess();
      }

      @Override
      public void failure(EstimoteCloudException serverException) {
        callback.onFailure(new DeviceConnectionException(serverException));
      }
    });
  }


  private void checkAuthLevel(final DeviceConnectionInternal connection, final ChallengeResponse beaconAuthorization, final AuthCallback callback) {
    // Step 5: reads 0x8000. Only a first byte of 0xFF lets the chain go on; any other value fails
    // with "Cloud challenge is invalid", and nothing further is written.
    connection.readProperty(DevicePropertyIds.REMOTE_CHECKS_CURRENT_AUTH_LEVEL, new Protocol.ReadCallback() {
      @Override
      public void onSuccess(byte[] data) {
        // 0xFF means the device accepted the challenge response
        boolean isAuthLevel0Successful = (data[0] == (byte)0xFF);
        if (isAuthLevel0Successful) {
          // Step 6: writes the decoded cloud challenge to 0x8004, then reads the device's answer.
          connection.writeProperty(DevicePropertyIds.REMOTE_SENDS_REM_CHALLENGE, ByteString.decodeHex(beaconAuthorization.cloudChallenge).toByteArray(), new Protocol.WriteCallback() {
            @Override
            public void onSuccess() {
              getRemoteChallengeFromDevice(connection, callback);
            }

            @Override
            public void onFailure(DeviceConnectionException exception) {
              callback.onFailure(exception);
            }
          });
        } else {
          callback.onFailure(new DeviceConnectionException("Cloud challenge is invalid"));
        }
      }

      @Override
      public void onFailure(DeviceConnectionException exception) {
        callback.onFailure(exception);
      }
    });
  }

}
