package messaging;

import static standins.messaging.Host.await;
import static standins.messaging.Host.until;

import android.app.Application;

import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.MessangiInstanceId;
import com.evvonia.messangi.android.sdk.MessangiOptions;
import com.evvonia.messangi.android.sdk.Preferences;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.entities.MessangiNotification;
import com.evvonia.messangi.android.sdk.notifications.MessangiNotificationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.messaging.Host;
import standins.messaging.MessagingServer;

/**
 * The messaging SDK's jobs, run from MessangiApp against the server stand-in (stubs/test/java/standins),
 * each printing what comes back. Run: mvn -B test -Dtest=MessagingExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingExample {

    private static void print(String job, Object result) {
        System.out.println("[messaging] " + job + ": " + result);
    }

    private static List<String> names(List<Workspace> workspaces) {
        List<String> names = new ArrayList<>();
        for (Workspace w : workspaces)
            names.add(w.getName() + " (" + w.getPublicKey() + (w.isSubscribed() ? ", subscribed" : "") + ")");
        return names;
    }

    private static List<String> subjects(List<MessangiNotification> messages) {
        List<String> subjects = new ArrayList<>();
        for (MessangiNotification m : messages)
            subjects.add(m.getSubject() + " [" + m.getPublicKey() + "]");
        return subjects;
    }

    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        MessagingServer server = Host.server();
        MessangiApp app = MessangiApp.initialize(context, MessangiOptions.newBuilder()
                .setHost(server.restUrl()).setAppName(server.appName())
                .setPublicKey(server.appPublicKey()).setPrivateKey(server.appPrivateKey()).build());
        Preferences prefs = Preferences.getInstance(context);
        prefs.saveValue(Preferences.ANALYTICS_URL, server.baseUrl() + MessagingServer.EVENTS);
        prefs.saveValue(Preferences.PUBLIC_IP_URL, server.baseUrl() + MessagingServer.PUBLIC_IP);
        print("server", server.restUrl());

        // Device identity
        MessangiInstanceId id = MessangiInstanceId.getInstance();
        print("device id", id.getDeviceID());
        print("setPushToken(token-1)", await(id.setPushToken("token-1")));
        until(() -> !id.getUserID().isEmpty());
        print("user registered automatically", id.getUserID());
        id.updateUserID("alice");
        until(() -> id.getUserID().equals("alice"));
        print("updateUserID(alice)", id.getUserID());

        // Workspaces
        List<Workspace> available = await(app.getAvailableWorkspaces());
        print("available workspaces", names(available));
        for (Workspace w : available)
            print("join " + w.getName(), await(app.joinToWorkspace(w)));
        print("unread messages", subjects(await(app.getUnreadMessages())));
        print("synced subscribed workspaces", names(await(app.syncSubscribedWorkspaces())));
        print("stored workspaces", names(app.getSubscribedWorkspaces()));
        print("getWorkspace(ws-news), stored", await(app.getWorkspace("ws-news")).getName());
        try {
            await(app.getWorkspace("ws-unknown"));
        } catch (ExecutionException e) {
            print("getWorkspace(ws-unknown)", e.getCause().getMessage());
        }

        // Messages (delivered through NotificationUpdateReceiver into each workspace's inbox)
        Workspace news = app.findSubscribedWorkspace("ws-news");
        MessangiNotificationManager inbox = MessangiNotificationManager.getInstances(news);
        until(() -> inbox.getNotifications().size() == 2);
        print("News inbox", subjects(inbox.getNotifications()));
        print("all stored messages", subjects(app.getAllStoredNotifications()));
        MessangiNotification first = inbox.getNotifications().get(0);
        print("metadata of '" + first.getSubject() + "'", first.getMetadata());
        inbox.deleteNotification(first);
        print("News inbox after deleting '" + first.getSubject() + "'", subjects(inbox.getNotifications()));
        print("sendResponse(Thanks!)", await(inbox.sendResponse("Thanks!")) + " " + server.responses);
        inbox.clearNotifications();
        print("News inbox after clear", subjects(inbox.getNotifications()) + ", all stored: " + subjects(app.getAllStoredNotifications()));
        print("unread messages again", subjects(await(app.getUnreadMessages())));

        Workspace offers = app.findSubscribedWorkspace("ws-offers");
        print("leave Offers", await(app.leaveFromWorkspace(offers)));
        print("stored workspaces", names(app.getSubscribedWorkspaces()));

        // Phone registration with an SMS code
        String phone = "+584121234567";
        print("registerPhone(" + phone + ")", await(id.registerPhone(phone)));
        print("activatePhone(wrong code)", await(id.activatePhone("000000")) + ", user " + id.getUserID());
        String code = server.smsCodeFor(phone);
        print("activatePhone(" + code + ")", await(id.activatePhone(code)) + ", user " + id.getUserID());
        print("analytics events received", server.analyticsEvents.size());
    }
}
