/*
 * Gson model for one challenge step: the beacon's challenge response and the cloud's own
 * challenge.
 */
package com.estimote.sdk.cloud.internal;

import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

public class ChallengeResponse {

    /**
     * Uses the same JSON name as the first field of BeaconAuthorization.
     */
    @SerializedName("beacon_challenge_response")
    public final String challengeResponse;

    /**
     * The cloud-side challenge, kept as the string the JSON carries.
     */
    @SerializedName("cloud_challenge")
    public final String cloudChallenge;

    public ChallengeResponse(String challengeResponse, String cloudChallenge) {
        this.challengeResponse = challengeResponse;
        this.cloudChallenge = cloudChallenge;
    }

    @Override
    public String toString() {
        return "ChallengeResponse{" +
            "challengeResponse='" + challengeResponse + '\'' +
            ", cloudChallenge='" + cloudChallenge + '\'' +
            '}';
    }
}
