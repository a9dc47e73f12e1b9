/*
 * Gson-mapped reply holding a list of beacons, where each BeaconInfo carries its advertised
 * identity, name, description and a list of attachments read from the JSON key attachments, each
 * attachment being a namespaced type string plus a data string.
 */
package com.estimote.sdk.cloud.model.google;

import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

import java.util.List;

public class Beacons {

  @SerializedName("beacons") public List<BeaconInfo> beacons;

  public static class BeaconInfo {

    @SerializedName("advertisedId") public AdvertisedId advertisedId;
    @SerializedName("beaconName") public String beaconName;
    @SerializedName("description") public String description;
    @SerializedName("attachments") public List<AttachmentInfo> attachmentInfo;
  }

  public static class AttachmentInfo {

    @SerializedName("namespacedType") public String namespacedType;
    @SerializedName("data") public String data;
  }
}
