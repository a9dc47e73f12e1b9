/*
 * Immutable Gson model for a beacon authorization payload. It holds the beacon's challenge
 * response, a new challenge response and a new key in encrypted form, each mapped to its
 * snake_case JSON name.
 */
package com.estimote.sdk.cloud.internal;

import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

public class BeaconAuthorization {

    @SerializedName("beacon_challenge_response")
    public final String challengeResponse;

    @SerializedName("new_beacon_challenge_response")
    public final String newChallengeResponse;

    /**
     * Kept as the string the JSON carries; nothing in this class decrypts it.
     */
    @SerializedName("new_key_encrypted")
    public final String newKeyEncrypted;

    public BeaconAuthorization(String challengeResponse, String newChallengeResponse, String newKeyEncrypted) {
        this.challengeResponse = challengeResponse;
        this.newChallengeResponse = newChallengeResponse;
        this.newKeyEncrypted = newKeyEncrypted;
    }

    @Override
    public String toString() {
        return "BeaconAuthorization{" +
            "challengeResponse='" + challengeResponse + '\'' +
            ", cloudChallenge='" + newChallengeResponse + '\'' +
            ", newKeyEncrypted='" + newKeyEncrypted + '\'' +
            '}';
    }
}
