/*
 * Holds the beacon's challenge response and a cloud challenge, which Gson maps from
 * "beacon_challenge_response" and "cloud_challenge". The first key is the same one
 * BeaconAuthorization reads. Both fields are final Strings set only in the constructor.
 */
package com.estimote.coresdk.cloud.model;

import com.google.gson.annotations.SerializedName;

public class ChallengeResponse {

    @SerializedName("beacon_challenge_response")
    public final String challengeResponse;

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
