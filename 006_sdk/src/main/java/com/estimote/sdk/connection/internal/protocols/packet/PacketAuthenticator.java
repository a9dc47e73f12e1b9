/*
 * Runs a challenge and response handshake between a Nearable and Estimote Cloud over an open
 * device connection. Each step is a private method started from the previous step's success
 * callback: request the auth level, read the device's challenge, trade it with the cloud for a
 * response and a cloud challenge, write that response, confirm the auth level, pass the cloud
 * challenge to the device, read its answer, and have the cloud verify it. The first failure at any
 * step ends the chain with callback.onFailure, and only the final cloud verification calls
 * callback.onSuccess. Byte arrays travel to and from the cloud as hex strings through okio
 * ByteString.
 */
package com.estimote.sdk.connection.internal.protocols.packet;

import com.estimote.sdk.DeviceId;
import com.estimote.sdk.cloud.CloudCallback;
import com.estimote.sdk.cloud.internal.ChallengeResponse;
import com.estimote.sdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.internal.DeviceConnectionInternal;
import com.estimote.sdk.connection.internal.protocols.DeviceAuthenticator;
import com.estimote.sdk.connection.internal.protocols.Protocol;
import com.estimote.sdk.exception.EstimoteServerException;
import com.estimote.sdk.internal.utils.L;
import com.estimote.sdk.repackaged.okio_v1_3_0.okio.ByteString;

/**
 * Authenticates Nearable device through Estimote Cloud.
 */
public class PacketAuthenticator implements DeviceAuthenticator {


    private DeviceId deviceId;
    /**
     * Obtained once in the constructor from InternalEstimoteCloud.getInstance and used for both
     * cloud calls.
     */
    private InternalEstimoteCloud cloud;

    /**
     * The id given here must match the device behind the connection later passed to authenticate,
     * since the cloud is asked about this id while the challenge bytes come from that connection.
     */
    public PacketAuthenticator(DeviceId deviceId) {
        this.deviceId = deviceId;
        this.cloud = InternalEstimoteCloud.getInstance();
    }

    /**
     * Tell beacon to authenticate against the cloud.
     */
    @Override
    public void
    authenticate(final DeviceConnectionInternal connection, final AuthCallback callback) {
        // Step one writes the single byte 0xFF to the auth level request property; the same value
        // is what checkAuthLevel later needs to read back.
        connection.writeProperty(DevicePropertyIds.REMOTE_SENDS_AUTH_LEVEL_REQUEST,
                new byte[]{(byte) 0xFF},
                new Protocol.WriteCallback() {
                    @Override
                    public void onSuccess() {
                        // The handshake moves on only after this write succeeds; the failure
                        // branch below ends it with the write's own exception.
                        getLocalChallenge(connection, callback);
                    }

                    @Override
                    public void onFailure(DeviceConnectionException exception) {
                        callback.onFailure(exception);
                    }
                });
    }

    private void getLocalChallenge(final DeviceConnectionInternal connection, final AuthCallback callback) {
        connection.readProperty(DevicePropertyIds.REMOTE_GETS_LOCAL_CHALLENGE, new Protocol.ReadCallback() {
            @Override
            public void onSuccess(byte[] response) {
                exchangeChallengeWithCloud(connection, response, callback);
            }

            @Override
            public void onFailure(DeviceConnectionException exception) {
                callback.onFailure(exception);
            }
        });
    }

    /**
     * Get authorization from Cloud.
     */
    private void
    exchangeChallengeWithCloud(final DeviceConnectionInternal connection,
            byte[] beaconChallenge, final AuthCallback callback) {
        // okio's hex gives two lowercase digits per byte, so bytes 0x0A and 0xFF become "0aff".
        cloud.exchangeChallenges(deviceId, ByteString.of(beaconChallenge).hex(),
                new CloudCallback<ChallengeResponse>() {
                    @Override
                    public void success(ChallengeResponse beaconAuthorization) {
                        // The cloud answer carries two hex strings: challengeResponse, written to
                        // the device next, and cloudChallenge, used only after the auth level
                        // check.
                        sendChallengeResponseToDevice(connection, beaconAuthorization, callback);
                    }

                    @Override
                    public void failure(EstimoteServerException e) {
                        // Cloud errors are logged and wrapped in DeviceConnectionException, so the
                        // caller gets one exception type for both device and cloud failures.
                        L.e("Cloud auth: could not obtain auth challenge response from Cloud", e);
                        callback.onFailure(new DeviceConnectionException(e));
                    }
                });
    }

    private void
    sendChallengeResponseToDevice(final DeviceConnectionInternal connection,
                                  final ChallengeResponse beaconAuthorization,
                                  final AuthCallback callback) {
        // decodeHex turns the cloud's hex string back into bytes, so "0aff" becomes 0x0A, 0xFF,
        // and those bytes are written as the local challenge response.
        connection.writeProperty(DevicePropertyIds.REMOTE_SENDS_LOCAL_CHALLENGE_RESPONSE,
                ByteString.decodeHex(beaconAuthorization.challengeResponse).toByteArray(),
                new Protocol.WriteCallback() {
                    @Override
                    public void onSuccess() {
                        // The ChallengeResponse is passed along because its cloudChallenge is
                        // still needed after the level check.
                        checkAuthLevel(connection, beaconAuthorization, callback);
                    }

                    @Override
                    public void onFailure(DeviceConnectionException exception) {
                        callback.onFailure(exception);
                    }
                });
    }

    /**
     * Ask the beacon if it's ok with us talking to it.
     */
    private void getRemoteChallengeFromDevice(final DeviceConnectionInternal connection, final AuthCallback callback) {
        // Reads property 0x8005, the device's answer to the cloud challenge written in
        // checkAuthLevel, so it must run only after that write succeeds.
        connection.readProperty(DevicePropertyIds.REMOTE_GETS_REM_CHALLENGE_RESPONSE, new Protocol.ReadCallback() {
            @Override
            public void onSuccess(byte[] response) {
                sendChallengeResponseToCloud(connection, response, callback);
            }

            @Override
            public void onFailure(DeviceConnectionException exception) {
                callback.onFailure(exception);
            }
        });
    }

    private void sendChallengeResponseToCloud(DeviceConnectionInternal connection, byte[] response, final AuthCallback callback) {
        // The device's answer goes to the cloud as hex for this deviceId; this call's success is
        // the only path to callback.onSuccess.
        cloud.verifyChallengeResponse(deviceId, ByteString.of(response).hex(), new CloudCallback<Void>() {
            @Override
            public void success(Void v) {
                callback.onSuccess();
            }

            @Override
            public void failure(EstimoteServerException e) {
                callback.onFailure(new DeviceConnectionException(e));
            }
        });
    }

    /**
     * Reads the current auth level once the local challenge response is written; this check gates
     * the second half, where the cloud challenge goes to the device and the device's answer goes
     * back to the cloud.
     */
    private void checkAuthLevel(final DeviceConnectionInternal connection, final ChallengeResponse beaconAuthorization, final AuthCallback callback) {
        connection.readProperty(DevicePropertyIds.REMOTE_CHECKS_CURRENT_AUTH_LEVEL, new Protocol.ReadCallback() {
            @Override
            public void onSuccess(byte[] response) {
                // Only the first byte is checked: (byte) 255 is -1, the same bit pattern as the
                // 0xFF requested at the start, so 0xFF passes and any other value, such as 0x01,
                // fails.
                boolean success = response[0] == (byte) 255;
                if (success) {
                    connection.writeProperty(DevicePropertyIds.REMOTE_SENDS_REM_CHALLENGE,
                            ByteString.decodeHex(beaconAuthorization.cloudChallenge).toByteArray(),
                            new Protocol.WriteCallback() {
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
                    // A level other than 0xFF ends the handshake here, before the cloud challenge
                    // is written.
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
