/*
 * Reads and sets private fields of a BeaconConnection through reflection, so OTA code can use its
 * Bluetooth handler and turn off its cloud saving. Each method looks up the field by name with
 * getDeclaredField on the runtime class. Any lookup, access or cast exception is wrapped in a
 * RuntimeException.
 */
package com.estimote.sdk.connection.internal.ota;

import com.estimote.sdk.connection.BeaconConnection;
import com.estimote.sdk.connection.internal.bluerock.BlueRock;

import java.lang.reflect.Field;

public class Hacks {

  /**
   * Returns the blueRock of the connection's noCloudConnection field. If that field is null, the
   * resulting NullPointerException is caught and wrapped as well.
   */
  public static BlueRock extractBlueRockFromConnection(BeaconConnection connection) {
    try {
      Field noCloudConnectionField = connection.getClass().getDeclaredField("noCloudConnection");
      noCloudConnectionField.setAccessible(true);
      BeaconNoCloudConnection noCloudConnection = (BeaconNoCloudConnection) noCloudConnectionField.get(connection);

      return noCloudConnection.blueRock;
    } catch (Exception e) {
      throw new RuntimeException("Cannot find underlying Bluetooth device handler", e);
    }
  }

  public static BeaconNoCloudConnection extractNoCloudConnection(BeaconConnection connection) {
    try {
      Field noCloudConnectionField = connection.getClass().getDeclaredField("noCloudConnection");
      noCloudConnectionField.setAccessible(true);
      BeaconNoCloudConnection noCloudConnection = (BeaconNoCloudConnection) noCloudConnectionField.get(connection);

      return noCloudConnection;
    } catch (Exception e) {
      throw new RuntimeException("Cannot find underlying connection handler", e);
    }
  }

  public static void disableSavingBeaconSettingsToCloudAfterConnect(BeaconConnection connection) {
    try {
      // getDeclaredField sees only fields declared by the exact runtime class, so passing a
      // subclass of BeaconConnection would make this throw.
      Field disableSavingBeaconSettingsToCloudAfterConnectField = connection.getClass().getDeclaredField("disableSavingBeaconSettingsToCloudAfterConnect");
      disableSavingBeaconSettingsToCloudAfterConnectField.setAccessible(true);
      disableSavingBeaconSettingsToCloudAfterConnectField.setBoolean(connection, true);
    } catch (Exception e) {
      throw new RuntimeException("Cannot change cloud saving settings");
    }
  }

}
