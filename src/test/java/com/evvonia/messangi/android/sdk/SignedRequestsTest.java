package com.evvonia.messangi.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static standins.messaging.Host.await;

import com.evvonia.messangi.android.sdk.commons.Util;

import java.util.concurrent.ExecutionException;

import org.junit.Test;

public class SignedRequestsTest extends MessagingTestBase {

    @Test
    public void signatureIsHmacSha256InLowercaseHex() {
        // RFC 4231, test case 2
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                Util.generateSignature("what do ya want for nothing?", "Jefe"));
    }

    @Test
    public void aRequestSignedWithTheWrongKeyIsRefused() throws Exception {
        // The SDK is restarted with a mismatched private key while the host, app name and public
        // key stay as usual.
        restart(options("not-the-app-key"));
        MessangiInstanceId id = MessangiInstanceId.getInstance();
        try {
            await(id.setPushToken("token"));
            fail("a refused request must fail the task");
        } catch (ExecutionException expected) {
            // The server answered 403, so there was no reply to parse.
        }
        // Nothing was registered on the server, and the token stays empty locally.
        assertNull(server.devices.get(id.getDeviceID()));
        assertEquals("", id.getPushToken());
        try {
            // Workspace calls are refused the same way as device registration.
            await(app.getAvailableWorkspaces());
            fail("a refused request must fail the task");
        } catch (ExecutionException expected) {
        }
    }

    @Test
    public void aRefusalIsFalseAndNothingIsStored() throws Exception {
        // The valid key is kept and only the app name changes, so the refusal here has a different
        // cause than a bad signature.
        restart(MessangiOptions.newBuilder(options(server.appPrivateKey())).setAppName("another-app").build());
        MessangiInstanceId id = MessangiInstanceId.getInstance();
        assertFalse(await(id.setPushToken("token")));
        assertEquals("", id.getPushToken());
        assertFalse(Preferences.getInstance(context).getBoolean(Preferences.DEVICE_ACTIVATED));
    }
}
