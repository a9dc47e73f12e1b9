/*
 * Request body of the lookup: observed advertised ids plus a namespaced types filter.
 */
package com.estimote.coresdk.cloud.google.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Observations {

    @SerializedName("observations")
    public List<Observation> observations;

    @SerializedName("namespacedTypes")
    public String namespacedTypes;

    public static class Observation {

        @SerializedName("advertisedId")
        public AdvertisedId advertisedId;

        @SerializedName("telemetry")
        public String telemetry;

        /**
         * Held as text, not a number; unset fields stay out of the JSON.
         */
        @SerializedName("timestampMs")
        public String timestampMs;

    }
}
