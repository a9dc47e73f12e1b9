/*
 * Mutable JSON payload for reporting a firmware error. Gson maps the three public strings to their
 * snake_case keys, and the empty constructor allows the fields to be filled afterwards.
 */
package com.estimote.sdk.cloud.model;

import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

@SuppressWarnings("WeakerAccess")
public class FirmwareErrorReport {

  @SerializedName("content")
  public String content;

  @SerializedName("app_commit_hash")
  public String appCommitHash;

  @SerializedName("boot_commit_hash")
  public String bootCommitHash;

  public FirmwareErrorReport() {
  }

  public FirmwareErrorReport(
      String content, String appCommitHash, String bootCommitHash) {
    this.content = content;
    this.appCommitHash = appCommitHash;
    this.bootCommitHash = bootCommitHash;
  }
}
