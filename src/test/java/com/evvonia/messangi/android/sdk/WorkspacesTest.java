package com.evvonia.messangi.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static standins.messaging.Host.await;
import static standins.messaging.Host.until;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.Test;

public class WorkspacesTest extends MessagingTestBase {

    /**
     * Waits twice: first for the user the SDK makes after the token, then for the rename, so
     * updateUserID runs only once a device exists.
     */
    private void registerUser(String userId) throws Exception {
        MessangiInstanceId id = MessangiInstanceId.getInstance();
        await(id.setPushToken("token"));
        until(() -> !id.getUserID().isEmpty());
        id.updateUserID(userId);
        until(() -> id.getUserID().equals(userId));
    }

    @Test
    public void joinSyncAndLeaveWorkspaces() throws Exception {
        registerUser("alice");
        List<Workspace> available = await(app.getAvailableWorkspaces());
        assertEquals(2, available.size());
        // A listed workspace isn't subscribed until it is joined.
        assertFalse(available.get(0).isSubscribed());

        assertTrue(await(app.joinToWorkspace(available.get(0))));
        // Membership is checked on the server under the user id set by registerUser.
        assertTrue(server.workspaces.get("ws-news").members.contains("alice"));
        List<Workspace> subscribed = await(app.syncSubscribedWorkspaces());
        assertEquals(1, subscribed.size());
        assertEquals("ws-news", subscribed.get(0).getPublicKey());
        // The server hands the workspace's signing key in <publicKey>.
        assertEquals("ws-news-secret", app.getSubscribedWorkspaces().get(0).getPrivateKey());

        assertTrue(await(app.leaveFromWorkspace(subscribed.get(0))));
        assertTrue(app.getSubscribedWorkspaces().isEmpty());
        // A second leave resolves to false rather than failing the task.
        assertFalse("leaving twice is refused", await(app.leaveFromWorkspace(subscribed.get(0))));
    }

    @Test
    public void getWorkspaceLooksLocallyThenOnTheServer() throws Exception {
        registerUser("bob");
        // ws-offers isn't subscribed yet, so the local lookup gives null.
        assertNull(app.findSubscribedWorkspace("ws-offers"));
        // Not stored: found in the server's list.
        assertEquals("Offers", await(app.getWorkspace("ws-offers")).getName());
        await(app.joinToWorkspace(await(app.getWorkspace("ws-offers"))));
        assertEquals("Offers", app.findSubscribedWorkspace("ws-offers").getName());
        try {
            await(app.getWorkspace("ws-unknown"));
            fail("an unknown workspace must fail the task");
        } catch (ExecutionException expected) {
            // The failure's cause names the workspace id that couldn't be found.
            assertTrue(expected.getCause().getMessage().contains("ws-unknown"));
        }
    }
}
