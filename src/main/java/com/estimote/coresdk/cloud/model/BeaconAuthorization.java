/*
 * Holds three strings that Gson maps from the JSON keys named in the annotations: the beacon's
 * challenge response, a new challenge response and an encrypted new key. All fields are final and
 * set only by the constructor, so an instance cannot change once built.
 */
package com.estimote.coresdk.cloud.model;

import com.google.gson.annotations.SerializedName;

public class BeaconAuthorization {

    @SerializedName("beacon_challenge_response")
    public final String challengeResponse;

    @SerializedName("new_beacon_challenge_response")
    public final String newChallengeResponse;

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
