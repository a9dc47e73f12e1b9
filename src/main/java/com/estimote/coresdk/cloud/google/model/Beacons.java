/*
 * Response body of the lookup: one record per beacon the service matched, with its advertised id,
 * name, description and attachments.
 */
package com.estimote.coresdk.cloud.google.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Beacons {

    @SerializedName("beacons")
    public List<BeaconInfo> beacons;

    public static class BeaconInfo {

        @SerializedName("advertisedId")
        public AdvertisedId advertisedId;

        @SerializedName("beaconName")
        public String beaconName;

        @SerializedName("description")
        public String description;

        /**
         * The Java name differs from the JSON key attachments; each entry pairs a namespaced type
         * with its data string.
         */
        @SerializedName("attachments")
        public List<AttachmentInfo> attachmentInfo;

    }

    // https://developers.google.com/beacons/proximity/reference/rest/v1beta1/beaconinfo/getforobserved#AttachmentInfo
    public static class AttachmentInfo {

        @SerializedName("namespacedType")
        public String namespacedType;

        /**
         * Kept as the text received; any decoding is left to the caller.
         */
        @SerializedName("data")
        public String data;

    }

}
