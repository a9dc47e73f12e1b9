/*
 * Reaches into private fields of a BeaconConnection by reflection. Two readers return its inner
 * BeaconNoCloudConnection, or just that object's BlueRock, and a third sets a boolean field to
 * true. getDeclaredField searches only the runtime class itself, so the fields must be declared
 * there. Any reflection error, or a null inner connection in the BlueRock reader, becomes a
 * RuntimeException.
 */
package com.estimote.mgmtsdk.feature.fu.ota;

import com.estimote.coresdk.connection.bluerock.BlueRock;
import com.estimote.mgmtsdk.connection.api.BeaconConnection;

import java.lang.reflect.Field;

class Hacks {

    public static BlueRock extractBlueRockFromConnection(BeaconConnection connection) {
        try {
            Field field = connection.getClass().getDeclaredField("noCloudConnection");
            field.setAccessible(true);
            BeaconNoCloudConnection noCloudConnection = (BeaconNoCloudConnection) field.get(connection);
            return noCloudConnection.blueRock;
        } catch (Exception e) {
            throw new RuntimeException("Cannot find underlying Bluetooth device handler", e);
        }
    }

    public static BeaconNoCloudConnection extractNoCloudConnection(BeaconConnection connection) {
        try {
            Field field = connection.getClass().getDeclaredField("noCloudConnection");
            field.setAccessible(true);
            return (BeaconNoCloudConnection) field.get(connection);
        } catch (Exception e) {
            throw new RuntimeException("Cannot find underlying connection handler", e);
        }
    }

    public static void disableSavingBeaconSettingsToCloudAfterConnect(BeaconConnection connection) {
        try {
            Field field = connection.getClass().getDeclaredField("disableSavingBeaconSettingsToCloudAfterConnect");
            field.setAccessible(true);
            // setBoolean needs the field to be a boolean. Otherwise it throws, and the catch turns
            // that into a RuntimeException.
            field.setBoolean(connection, true);
        } catch (Exception e) {
            throw new RuntimeException("Cannot change cloud saving settings");
        }
    }

}
