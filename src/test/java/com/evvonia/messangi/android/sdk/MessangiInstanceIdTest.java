package com.evvonia.messangi.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standins.messaging.Host.await;
import static standins.messaging.Host.until;

import org.junit.Test;

import standins.messaging.MessagingServer;

public class MessangiInstanceIdTest extends MessagingTestBase {

    @Test
    public void pushTokenRegistersTheDeviceAndAUser() throws Exception {
        MessangiInstanceId id = MessangiInstanceId.getInstance();
        boolean[] ready = {false};
        // A one-element array lets the listener lambda set a flag that the until below can read.
        id.addOnDeviceReadyListener(() -> ready[0] = true);
        assertTrue(await(id.setPushToken("token-1")));
        until(() -> ready[0]);
        // The device record is looked up on the server by the id the SDK reports.
        MessagingServer.Device device = server.devices.get(id.getDeviceID());
        assertEquals("token-1", device.pushToken);
        assertEquals(id.getUserID(), device.userId);

        id.updateUserID("carol");
        // Both sides are polled, since the rename reaches the server and the local id
        // asynchronously.
        until(() -> "carol".equals(device.userId) && id.getUserID().equals("carol"));
    }

    @Test
    public void userIdWaitsForTheDeviceAndSurvivesARestart() throws Exception {
        MessangiInstanceId id = MessangiInstanceId.getInstance();
        id.updateUserID("dave");
        // With no device registered yet the new id isn't reported; it appears only after
        // setPushToken succeeds.
        assertEquals("no push token yet: parked", "", id.getUserID());
        await(id.setPushToken("token-2"));
        until(() -> id.getUserID().equals("dave"));
        String deviceId = id.getDeviceID();

        // restart keeps stored data but rebuilds the singletons, so the device id and user id must
        // come back from storage.
        restart(options(server.appPrivateKey()));
        MessangiInstanceId again = MessangiInstanceId.getInstance();
        assertEquals(deviceId, again.getDeviceID());
        assertEquals("dave", again.getUserID());
    }

    @Test
    public void phoneActivationNeedsTheCodeTheServerSent() throws Exception {
        MessangiInstanceId id = MessangiInstanceId.getInstance();
        await(id.setPushToken("token-3"));
        until(() -> !id.getUserID().isEmpty());
        String before = id.getUserID();

        assertTrue(await(id.registerPhone("+584121234567")));
        // A wrong code resolves to false rather than failing the task.
        assertFalse(await(id.activatePhone("wrong")));
        assertEquals("a refused code changes nothing", before, id.getUserID());
        assertTrue(await(id.activatePhone(server.smsCodeFor("+584121234567"))));
        // Activation makes the phone number the user id, locally and on the server.
        assertEquals("+584121234567", id.getUserID());
        assertEquals("+584121234567", server.devices.get(id.getDeviceID()).userId);
    }

    @Test
    public void aClearedTokenCanBeRegisteredAgain() throws Exception {
        MessangiInstanceId id = MessangiInstanceId.getInstance();
        await(id.setPushToken("token-4"));
        // null clears the token; the same token must then register again and leave the device
        // marked activated.
        await(id.setPushToken(null));
        assertTrue(await(id.setPushToken("token-4")));
        assertTrue(Preferences.getInstance(context).getBoolean(Preferences.DEVICE_ACTIVATED));
    }
}
