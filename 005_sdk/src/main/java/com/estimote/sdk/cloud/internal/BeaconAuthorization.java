/*
 * Holds the cloud's reply to a beacon authorization request, with each field filled by Gson from
 * the snake_case JSON key named in its annotation. Instances are immutable, and toString prints
 * all three values.
 */
package com.estimote.sdk.cloud.internal;

import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

public class BeaconAuthorization {

  @SerializedName("beacon_challenge_response")
  public final String challengeResponse;

  @SerializedName("new_beacon_challenge_response")
  public final String newChallengeResponse;

  @SerializedName("new_key_encrypted")
  public final String newKeyEncrypted;

  public BeaconAuthorization(String challengeResponse, String newChallengeResponse,
      String newKeyEncrypted) {
    this.challengeResponse = challengeResponse;
    this.newChallengeResponse = newChallengeResponse;
    this.newKeyEncrypted = newKeyEncrypted;
  }

  @Override
  public String toString() {
    return "BeaconAuthorization{"
        + "challengeResponse='" + challengeResponse + '\''
        + ", newChallengeResponse='" + newChallengeResponse + '\''
        + ", newKeyEncrypted='" + newKeyEncrypted + '\''
        + '}';
  }
}
