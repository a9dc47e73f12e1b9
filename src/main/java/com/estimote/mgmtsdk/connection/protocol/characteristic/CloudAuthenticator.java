/*
 * Runs the cloud-backed challenge-response handshake: it reads a challenge from the beacon, sends
 * it hex-encoded with the MAC address to the cloud, writes the returned response back to the
 * challenge characteristic, and reads the auth level to decide the outcome. Each step starts only
 * from the success callback of the one before, so the steps run strictly in sequence, and any
 * failure ends the chain through the callback's onFailure. If the first response is rejected and
 * the cloud also supplied a newChallengeResponse, that one is written and checked once more.
 */
package com.estimote.mgmtsdk.connection.protocol.characteristic;

import com.estimote.coresdk.cloud.api.CloudCallback;
import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.cloud.model.BeaconAuthorization;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.recognition.utils.MacAddress;
import okio.ByteString;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.protocol.Protocol;
import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternal;
import com.estimote.mgmtsdk.connection.strategy.security.DeviceAuthenticator;
import com.estimote.mgmtsdk.feature.settings.mapping.PropertyId;

import static com.estimote.mgmtsdk.connection.protocol.characteristic.EstimoteUuid.*;

class CloudAuthenticator implements DeviceAuthenticator {

    private InternalEstimoteCloud cloud;
    private MacAddress macAddress;

    public CloudAuthenticator(MacAddress macAddress) {
        this.cloud = InternalEstimoteCloud.getInstance();
        this.macAddress = macAddress;
    }

    /**
     * Entry point; the raw challenge bytes read here are passed unchanged to the cloud request.
     */
    @Override public void authenticate(final DeviceConnectionInternal connection, final AuthCallback callback) {
        L.d("Getting challenge from beacon");
        /* Read challenge */
        connection.readProperty(
                new PropertyId<>(CLOUD_AUTH_CHALLENGE_CHAR), new Protocol.ReadCallback() {
                    @Override
                    public void onSuccess(byte[] value) {
                        sendChallengeToCloud(connection, cloud, macAddress, value, callback);
                    }

                    @Override
                    public void onFailure(DeviceConnectionException exception) {
                        L.w("Cloud auth: could not obtain auth challenge");
                        callback.onFailure(exception);
                    }
                });
    }

    private void sendChallengeToCloud(final DeviceConnectionInternal connection,
                                      InternalEstimoteCloud cloud,
                                      MacAddress macAddress,
                                      final byte[] challenge,
                                      final AuthCallback callback) {
        L.d("Sending challenge to cloud");
        // The challenge travels as lowercase hex, e.g. bytes {0x0A, 0xFF} become "0aff"; cloud
        // errors are wrapped in a DeviceConnectionException.
        cloud.getBeaconAuthorization(macAddress, ByteString.of(challenge).hex(), new CloudCallback<BeaconAuthorization>() {
            @Override public void success(BeaconAuthorization response) {
                sendChallengeResponseToDevice(connection, response, false, callback);
            }

            @Override
            public void failure(EstimoteCloudException serverException) {
                L.e("Cloud auth: could not obtain auth challenge response from Cloud", serverException);
                callback.onFailure(new DeviceConnectionException(serverException));
            }
        });
    }

    /**
     * newChallenge selects which of the two cloud responses to write; it is false on the first
     * attempt and true only on the retry from checkAuthLevel.
     */
    private void sendChallengeResponseToDevice(final DeviceConnectionInternal connection,
                                               final BeaconAuthorization beaconAuthorization,
                                               final boolean newChallenge,
                                               final AuthCallback callback) {
        L.d("Sending challenge response back to device");
        // Decodes the hex string from the cloud back into bytes, e.g. "0aff" becomes {0x0A, 0xFF}.
        final byte[] response = ByteString.decodeHex(newChallenge ?
                beaconAuthorization.newChallengeResponse : beaconAuthorization.challengeResponse
        ).toByteArray();
        connection.writeProperty(
                new PropertyId<>(CLOUD_AUTH_CHALLENGE_CHAR),
                response,
                new Protocol.WriteCallback() {
                    @Override
                    public void onSuccess() {
                        checkAuthLevel(connection, beaconAuthorization, newChallenge, callback);
                    }

                    @Override
                    public void onFailure(DeviceConnectionException exception) {
                        callback.onFailure(exception);
                    }
                });
    }

    /**
     * Reads the auth-level characteristic after each response write to learn whether the beacon
     * accepted it.
     */
    private void checkAuthLevel(final DeviceConnectionInternal connection,
                                final BeaconAuthorization beaconAuthorization,
                                final boolean newChallenge,
                                final AuthCallback callback) {
        L.d("Checking auth level");
        connection.readProperty(
                new PropertyId<>(CLOUD_AUTH_LEVEL_CHAR),
                new Protocol.ReadCallback() {
                    @Override
                    public void onSuccess(byte[] value) {
                        L.d("Auth level is " + value[0]);
                        // Java bytes are signed, so 0xFF from the device reads as -1, which equals
                        // (byte) 255; any lower level counts as not authorized.
                        boolean success = (value[0] == (byte) 255); //Max authorization level
                        if (success) {
                            callback.onSuccess();
                        } else {
                            // The retry passes newChallenge = true, so a second rejection cannot
                            // loop again and ends in failure, as does a first rejection when the
                            // cloud sent no new response.
                            if (!newChallenge && beaconAuthorization.newChallengeResponse != null) {
                                sendChallengeResponseToDevice(connection, beaconAuthorization, true, callback);
                            } else {
                                callback.onFailure(new DeviceConnectionException("Cloud challenge is invalid"));
                            }
                        }
                    }

                    @Override
                    public void onFailure(DeviceConnectionException exception) {
                        callback.onFailure(exception);
                    }
                });
    }
}
