/*
 * Pairs a beacon's advertised identifier string with its GoogleType, under the JSON keys type and
 * id.
 */
package com.estimote.sdk.cloud.model.google;

import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

public class AdvertisedId {

  @SerializedName("type") public GoogleType type;
  @SerializedName("id") public String id;
}
