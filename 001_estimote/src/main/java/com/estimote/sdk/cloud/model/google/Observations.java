/*
 * Gson-mapped batch of beacon sightings: each Observation ties an AdvertisedId to a telemetry
 * string and a millisecond timestamp kept as a string, while namespacedTypes is one string for the
 * whole batch.
 */
package com.estimote.sdk.cloud.model.google;

import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

import java.util.List;

public class Observations {

  @SerializedName("observations") public List<Observation> observations;
  @SerializedName("namespacedTypes") public String namespacedTypes;

  public static class Observation {

    @SerializedName("advertisedId") public AdvertisedId advertisedId;
    @SerializedName("telemetry") public String telemetry;
    @SerializedName("timestampMs") public String timestampMs;
  }
}
