/*
 * Lists the mesh kinds with their JSON text and maps text back to a kind.
 */
package com.estimote.sdk.cloud.model.mesh;

import com.estimote.sdk.internal.Preconditions;

public enum MeshType {
  STANDARD("standard"),
  CLUSTER("cluster"),
  UNKNOWN("unknown");

  public final String text;

  MeshType(String text) {
    this.text = text;
  }

  public static MeshType fromString(String meshTypeString) {
    Preconditions.checkNotNull(meshTypeString, "meshTypeString == null");
    for (MeshType record : MeshType.values()) {
      // Unlike EventType and GoogleType, matching ignores case, so "CLUSTER" gives CLUSTER;
      // unlisted text gives UNKNOWN.
      if (meshTypeString.equalsIgnoreCase(record.text)) {
        return record;
      }
    }
    return MeshType.UNKNOWN;
  }


  @Override
  public String toString() {
    return text;
  }
}
