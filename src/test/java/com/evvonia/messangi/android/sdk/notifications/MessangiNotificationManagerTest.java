/*
 * Checks the per-workspace notification managers. After two workspaces are joined, unread messages
 * fetched from the test server are split between the workspace inboxes, and delete, clear and
 * respond act on one workspace only. The last two tests restart the app with a stored-message
 * limit of 1, set once through preferences and once through NotificationOptions. In both, only one
 * message stays stored while the listener still sees both deliveries.
 */
package com.evvonia.messangi.android.sdk.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standins.messaging.Host.await;
import static standins.messaging.Host.until;

import com.evvonia.messangi.android.sdk.MessagingTestBase;
import com.evvonia.messangi.android.sdk.MessangiInstanceId;
import com.evvonia.messangi.android.sdk.Preferences;
import com.evvonia.messangi.android.sdk.entities.MessangiNotification;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class MessangiNotificationManagerTest extends MessagingTestBase {

    private MessangiNotificationManager news, offers;

    @Before
    public void joinBothWorkspaces() throws Exception {
        // Both workspaces are joined before every test, so each test starts with one manager per
        // workspace.
        news = MessangiNotificationManager.getInstances(join("ws-news"));
        offers = MessangiNotificationManager.getInstances(join("ws-offers"));
    }

    @Test
    public void unreadMessagesReachEachWorkspaceInbox() throws Exception {
        List<MessangiNotification> received = new ArrayList<>();
        news.addOnNotificationReceiveListener(received::add);
        assertEquals(3, await(app.getUnreadMessages()).size());
        // Waiting until all three messages are stored means the inboxes are filled before they are
        // counted.
        until(() -> app.getAllStoredNotifications().size() == 3);

        assertEquals(2, news.getNotifications().size());
        assertEquals(1, offers.getNotifications().size());
        // Only news has a listener, so it sees its two messages and not the one for offers.
        assertEquals(2, received.size());
        MessangiNotification welcome = news.getNotifications().get(0).getSubject().equals("Welcome")
                ? news.getNotifications().get(0) : news.getNotifications().get(1);
        assertEquals("greeting", welcome.getExtra("category"));
        // The stored text has its link turned into an anchor tag.
        assertTrue("links are made clickable", welcome.getText().contains("<a href=\"https://localhost/news\">"));
        assertTrue("delivered once", await(app.getUnreadMessages()).isEmpty());
    }

    @Test
    public void deleteClearAndRespondStayInTheirWorkspace() throws Exception {
        await(app.getUnreadMessages());
        until(() -> app.getAllStoredNotifications().size() == 3);

        news.deleteNotification(news.getNotifications().get(0));
        assertEquals(1, news.getNotifications().size());
        news.clearNotifications();
        assertTrue(news.getNotifications().isEmpty());
        assertEquals("the other workspace keeps its messages", 1, offers.getNotifications().size());

        assertTrue(await(news.sendResponse("Thanks, see you / soon")));
        String user = MessangiInstanceId.getInstance().getUserID();
        // The server records a response as the workspace, a slash, the user ID, a colon and the
        // text; the slash inside the text must come through unchanged.
        assertEquals("ws-news/" + user + ": Thanks, see you / soon", server.responses.get(0));
    }

    @Test
    public void aFetchPastTheStoredMessageLimitDropsTheOldest() throws Exception {
        Preferences.getInstance(context).saveValue(Preferences.MAX_STORED_NOTIFICATIONS, 1);
        // The limit is saved before the restart, and the manager is then looked up again from the
        // restarted app's subscribed workspace.
        restart(options(server.appPrivateKey()));
        news = MessangiNotificationManager.getInstances(app.findSubscribedWorkspace("ws-news"));
        List<MessangiNotification> received = new ArrayList<>();
        news.addOnNotificationReceiveListener(received::add);
        await(app.getUnreadMessages());
        // Both news messages still reach the listener; the limit only caps how many stay stored.
        until(() -> received.size() == 2);

        assertEquals(1, news.getNotifications().size());
        // "Today" is the message kept, the other being dropped as the oldest.
        assertEquals("Today", news.getNotifications().get(0).getSubject());
    }

    @Test
    public void theManagersOwnOptionsSetTheStoredMessageLimit() throws Exception {
        restart(options(server.appPrivateKey()));
        // Here the limit comes from NotificationOptions(1) given to getInstances, not from
        // preferences.
        news = MessangiNotificationManager.getInstances(app.findSubscribedWorkspace("ws-news"), new NotificationOptions(1));
        List<MessangiNotification> received = new ArrayList<>();
        news.addOnNotificationReceiveListener(received::add);
        await(app.getUnreadMessages());
        until(() -> received.size() == 2);

        assertEquals(1, news.getNotifications().size());
    }
}
