/*
 * Drives the SDK end to end in one Robolectric test and prints each result. It first points the
 * SDK and its preferences at MessagingServer's URLs, then works through device identity,
 * workspaces, messages, phone activation, geofences, beacons, push events, analytics and the login
 * dialog. Later sections build on earlier ones: the News workspace found after joining feeds the
 * inbox, geofence, beacon and analytics managers, and server.regionEvents is counted cumulatively
 * across the geofence and beacon sections. Each condition passed to Host's until or passTimeUntil
 * names the state a step expects before the next line reads it. The static helpers turn SDK
 * entities and server events into printable strings.
 */
package messaging;

import static org.robolectric.Shadows.shadowOf;
import static standins.messaging.Host.await;
import static standins.messaging.Host.idle;
import static standins.messaging.Host.passTimeUntil;
import static standins.messaging.Host.until;

import android.app.Application;

import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.MessangiEventManager;
import com.evvonia.messangi.android.sdk.MessangiInstanceId;
import com.evvonia.messangi.android.sdk.MessangiOptions;
import com.evvonia.messangi.android.sdk.Preferences;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.analytics.EventType;
import com.evvonia.messangi.android.sdk.analytics.MessangiAnalytics;
import com.evvonia.messangi.android.sdk.beacons.MessangiBeaconManager;
import com.evvonia.messangi.android.sdk.entities.MessangiBeacon;
import com.evvonia.messangi.android.sdk.entities.MessangiEvent;
import com.evvonia.messangi.android.sdk.entities.MessangiGeofence;
import com.evvonia.messangi.android.sdk.entities.MessangiNotification;
import com.evvonia.messangi.android.sdk.geofences.MessangiGeofenceManager;
import com.evvonia.messangi.android.sdk.location.MessangiLocationManager;
import com.evvonia.messangi.android.sdk.notifications.MessangiNotificationManager;
import com.evvonia.messangi.android.sdk.ui.LoginDialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.altbeacon.beacon.service.BeaconService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standins.ble.BleBeacon;
import standins.messaging.Host;
import standins.messaging.MessagingServer;

/**
 * The messaging SDK's jobs, run from MessangiApp against the server stand-in (stubs/test/java/standins),
 * each printing what comes back. Run: mvn -B test -Dtest=MessagingExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingExample {

    /**
     * Every line of output goes through here with a shared prefix, so the run can be read as one
     * job per line.
     */
    private static void print(String job, Object result) {
        System.out.println("[messaging] " + job + ": " + result);
    }

    /**
     * Builds one label per workspace from its name, public key and subscription flag; a subscribed
     * workspace named News with key ws-news gives "News (ws-news, subscribed)". An empty list
     * gives an empty list.
     */
    private static List<String> names(List<Workspace> workspaces) {
        List<String> names = new ArrayList<>();
        for (Workspace w : workspaces)
            names.add(w.getName() + " (" + w.getPublicKey() + (w.isSubscribed() ? ", subscribed" : "") + ")");
        return names;
    }

    /**
     * Labels each message with its subject and the public key it carries, so messages from
     * different workspaces can be told apart in the combined listings.
     */
    private static List<String> subjects(List<MessangiNotification> messages) {
        List<String> subjects = new ArrayList<>();
        for (MessangiNotification m : messages)
            subjects.add(m.getSubject() + " [" + m.getPublicKey() + "]");
        return subjects;
    }

    @Test
    public void run() throws Exception {
        // One application context is shared by the SDK, the preferences, the shadows and Host, so
        // permissions and services set up here are the ones the SDK sees.
        Application context = RuntimeEnvironment.getApplication();
        MessagingServer server = Host.server();
        MessangiApp app = MessangiApp.initialize(context, MessangiOptions.newBuilder()
                .setHost(server.restUrl()).setAppName(server.appName())
                .setPublicKey(server.appPublicKey()).setPrivateKey(server.appPrivateKey()).build());
        Preferences prefs = Preferences.getInstance(context);
        // The analytics and public-IP addresses are written before any event is logged, so that
        // the logEvent call and the alarm fired in the analytics section reach this server.
        prefs.saveValue(Preferences.ANALYTICS_URL, server.baseUrl() + MessagingServer.EVENTS);
        prefs.saveValue(Preferences.PUBLIC_IP_URL, server.baseUrl() + MessagingServer.PUBLIC_IP);
        print("server", server.restUrl());
        // The device: Bluetooth LE on, location and SMS permissions, the beacon library's scanning service.
        ServiceController<BeaconService> scanning = Host.bluetoothAndBeaconService(context);
        shadowOf(context).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);

        // Device identity
        MessangiInstanceId id = MessangiInstanceId.getInstance();
        // The later waits depend on the user id: it starts empty and becomes non-empty once
        // registration after setPushToken completes, then changes again after updateUserID.
        print("device id", id.getDeviceID());
        print("setPushToken(token-1)", await(id.setPushToken("token-1")));
        until(() -> !id.getUserID().isEmpty());
        print("user registered automatically", id.getUserID());
        id.updateUserID("alice");
        until(() -> id.getUserID().equals("alice"));
        print("updateUserID(alice)", id.getUserID());

        // Workspaces
        List<Workspace> available = await(app.getAvailableWorkspaces());
        // Each listed workspace is joined in turn, so "ws-news" and "ws-offers" are subscribed
        // before they are looked up below.
        print("available workspaces", names(available));
        for (Workspace w : available)
            print("join " + w.getName(), await(app.joinToWorkspace(w)));
        print("unread messages", subjects(await(app.getUnreadMessages())));
        Workspace newsWorkspace = app.findSubscribedWorkspace("ws-news");
        MessangiBeaconManager.getInstance(newsWorkspace);   // binds the beacon library's service
        // The scanning service is created only after a beacon manager for News has been obtained.
        scanning.create();
        print("synced subscribed workspaces", names(await(app.syncSubscribedWorkspaces())));
        print("stored workspaces", names(app.getSubscribedWorkspaces()));
        // This lookup comes after the sync, and its label reads "stored".
        print("getWorkspace(ws-news), stored", await(app.getWorkspace("ws-news")).getName());
        try {
            await(app.getWorkspace("ws-unknown"));
        } catch (ExecutionException e) {
            // An unknown key fails the returned future; the ExecutionException's cause carries the
            // message that gets printed.
            print("getWorkspace(ws-unknown)", e.getCause().getMessage());
        }

        // Messages (delivered through NotificationUpdateReceiver into each workspace's inbox)
        Workspace news = app.findSubscribedWorkspace("ws-news");
        MessangiNotificationManager inbox = MessangiNotificationManager.getInstances(news);
        // Two messages are expected for News; the first of them is deleted next, so the following
        // listing should show one.
        until(() -> inbox.getNotifications().size() == 2);
        print("News inbox", subjects(inbox.getNotifications()));
        print("all stored messages", subjects(app.getAllStoredNotifications()));
        MessangiNotification first = inbox.getNotifications().get(0);
        print("metadata of '" + first.getSubject() + "'", first.getMetadata());
        inbox.deleteNotification(first);
        print("News inbox after deleting '" + first.getSubject() + "'", subjects(inbox.getNotifications()));
        // The response sent from the inbox is printed beside server.responses, showing what the
        // server recorded.
        print("sendResponse(Thanks!)", await(inbox.sendResponse("Thanks!")) + " " + server.responses);
        inbox.clearNotifications();
        // Both the News inbox and the store across all workspaces are printed after the clear, so
        // the two can be compared.
        print("News inbox after clear", subjects(inbox.getNotifications()) + ", all stored: " + subjects(app.getAllStoredNotifications()));
        print("unread messages again", subjects(await(app.getUnreadMessages())));

        Workspace offers = app.findSubscribedWorkspace("ws-offers");
        // After leaving Offers, the stored list printed next should no longer include it.
        print("leave Offers", await(app.leaveFromWorkspace(offers)));
        print("stored workspaces", names(app.getSubscribedWorkspaces()));

        // Phone registration with an SMS code
        String phone = "+584121234567";
        print("registerPhone(" + phone + ")", await(id.registerPhone(phone)));
        // A wrong code is tried first and the user id printed, so it can be compared with the id
        // after the code the server actually sent, read through smsCodeFor.
        print("activatePhone(wrong code)", await(id.activatePhone("000000")) + ", user " + id.getUserID());
        String code = server.smsCodeFor(phone);
        print("activatePhone(" + code + ")", await(id.activatePhone(code)) + ", user " + id.getUserID());

        // Geofences: the server's fences are registered with the Play services stand-in
        MessangiGeofenceManager fences = MessangiGeofenceManager.getInstances(news);
        print("geofences", regions(await(fences.synchronize())));
        // The fences returned by synchronize are restarted before the device moves, so the moves
        // below can raise region events.
        fences.restartGeofences();
        Host.moveTo(context, 10.5005, -66.9003);
        Host.runStartedServices(context);
        // Each move is followed by running started services; the first move should raise one
        // region event (entering), the second a second one (leaving).
        until(() -> server.regionEvents.size() == 1);
        Host.moveTo(context, 10.6, -66.9);
        Host.runStartedServices(context);
        until(() -> server.regionEvents.size() == 2);
        print("region events after walking into and out of the plaza", server.regionEvents);
        print("last known location", latLon(MessangiLocationManager.getInstance().getLastKnownLocation()));

        // Beacons: a BLE beacon stand-in advertises the Lobby's iBeacon frame, then goes out of range
        MessangiBeaconManager beacons = MessangiBeaconManager.getInstance(news);
        print("beacon regions", beaconNames(await(beacons.synchronize())));
        beacons.restartBeacons();
        // The advertised major and minor are 1 and 2.
        BleBeacon lobby = new BleBeacon("00:11:22:33:44:55", -60,
                BleBeacon.iBeacon(UUID.fromString("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6"), 1, 2, -59));
        lobby.startAdvertising(200);
        // The counts continue from the geofence section: event 3 is the beacon coming into range,
        // event 4 its going away after stopAdvertising, so subList(2, 4) prints just those two.
        passTimeUntil(15000, () -> server.regionEvents.size() == 3);
        lobby.stopAdvertising();
        passTimeUntil(30000, () -> server.regionEvents.size() == 4);
        print("region events after the beacon came and went", server.regionEvents.subList(2, 4));

        // Push events, as a push service hands them over
        push(context, "CRT_REGION", "gate:10.51:-66.91:100:ENTER:Gate");
        // Each push is followed by a wait on the fence or beacon count, so the printed list
        // reflects the push.
        until(() -> fences.getGeofences().size() == 2);
        print("CRT_REGION gate", regions(fences.getGeofences()));
        push(context, "DLT_REGION", "gate");
        until(() -> fences.getGeofences().size() == 1);
        print("DLT_REGION gate", regions(fences.getGeofences()));
        push(context, "CRT_BEACON", "door:2f234454-cf6d-4a0f-adf2-f4911ba9ffa6:3:4:004c:near:ENTER:Door");
        until(() -> beacons.getBeacons().size() == 2);
        print("CRT_BEACON door", beaconNames(beacons.getBeacons()));
        // UPDT_BEACON and DLT_BEACON are sent back to back with one wait, for the beacon count to
        // drop back to 1.
        push(context, "UPDT_BEACON", "door:2f234454-cf6d-4a0f-adf2-f4911ba9ffa6:3:5:004c:near:ENTER-EXIT:Door");
        push(context, "DLT_BEACON", "door");
        until(() -> beacons.getBeacons().size() == 1);
        print("UPDT_BEACON, DLT_BEACON door", beaconNames(beacons.getBeacons()));
        push(context, "TRACK_USER", "device-7:true");
        // Read right after the push with no wait; push idles the main looper before returning.
        print("TRACK_USER", prefs.getBoolean(Preferences.TRACKING_USER) + " " + prefs.getString(Preferences.TRACKING_ID));
        // The device is moved first; the inbox was cleared earlier, so exactly one message is
        // expected from GEO_PUSH.
        Host.moveTo(context, 10.501, -66.9);
        push(context, "GEO_PUSH", "x:news-geo:10.5:-66.9:300");
        until(() -> inbox.getNotifications().size() == 1);
        print("GEO_PUSH near the plaza", subjects(inbox.getNotifications()));
        push(context, "TXT_MSG", "new message");
        push(context, "GET_LOC", "where are you");
        // GET_LOC's answer arrives as a TRACKING_USER analytics event; waiting for it keeps
        // latLon(Map) below from receiving null.
        until(() -> lastEvent(server, "TRACKING_USER") != null);
        print("GET_LOC answered with", latLon(lastEvent(server, "TRACKING_USER")));

        // Analytics
        MessangiAnalytics analytics = MessangiAnalytics.getInstances(news);
        analytics.logEvent(EventType.PUSHRECEIVED, "example event", "Example");
        analytics.crashEvent(new IllegalStateException("example error"));
        // The literal goes on the left of equals, so a null extrainfo gives false rather than an
        // exception.
        until(() -> lastEvent(server, "ERROR") != null && "example event".equals(lastEvent(server, "PUSHRECEIVED").get("extrainfo")));
        print("analytics logEvent / crashEvent", lastEvent(server, "PUSHRECEIVED").get("extrainfo") + " / " + lastEvent(server, "ERROR").get("extrainfo"));
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The next alarm's PendingIntent is sent by hand through the AlarmManager shadow; the wait
        // that follows holds until the stored public address is non-empty.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        until(() -> !prefs.getString(Preferences.IP_ADDRESS).isEmpty());
        print("public address stored by ReloadPublicIP", prefs.getString(Preferences.IP_ADDRESS));
        print("analytics events received", server.analyticsEvents.size());

        // LoginDialog: a bad number, a wrong code typed in, then the code the server sent by SMS typed in
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The dialog needs a running Activity, built here through Robolectric.
        LoginDialog dialog = new LoginDialog(activity);
        dialog.show();
        EditText number = dialog.findViewById(com.evvonia.messangi.android.sdk.R.id.inputPhone);
        TextView error = dialog.findViewById(com.evvonia.messangi.android.sdk.R.id.textBadNumber);
        View register = dialog.findViewById(com.evvonia.messangi.android.sdk.R.id.btnDoRegister);
        EditText typed = dialog.findViewById(com.evvonia.messangi.android.sdk.R.id.validationCode);
        // Too short a number should make the error text visible without moving on to the code
        // field.
        number.setText("58412");
        register.performClick();
        until(() -> error.getVisibility() == View.VISIBLE);
        print("LoginDialog with 58412", error.getText());
        number.setText("+584129876543");
        register.performClick();
        until(() -> typed.getVisibility() == View.VISIBLE);
        // After a wrong code, the wait holds until the register button reappears and the error
        // shows the badValidation string, with phoneActivated printed alongside.
        typed.setText("123");
        dialog.findViewById(com.evvonia.messangi.android.sdk.R.id.btnValidate).performClick();
        until(() -> register.getVisibility() == View.VISIBLE
                && context.getString(com.evvonia.messangi.android.sdk.R.string.badValidation).equals(error.getText().toString()));
        print("LoginDialog with the code 123", error.getText() + ", phoneActivated " + prefs.getBoolean(Preferences.PHONE_ACTIVATED));
        // Registering again brings the code field back; the code the server sent is then typed,
        // and the dialog closing marks success.
        register.performClick();
        until(() -> typed.getVisibility() == View.VISIBLE);
        typed.setText(server.smsCodeFor("+584129876543"));
        dialog.findViewById(com.evvonia.messangi.android.sdk.R.id.btnValidate).performClick();
        until(() -> !dialog.isShowing());
        print("LoginDialog after the code", "code " + prefs.getString(Preferences.ACTIVATION_CODE) + ", phoneActivated "
                + prefs.getBoolean(Preferences.PHONE_ACTIVATED) + ", userId " + prefs.getString(Preferences.USER_ID));
    }

    /**
     * Builds the data map for a push addressed to ws-news, with a fixed subject, and hands it to
     * the event manager the way a push service would.
     */
    private static void push(Context context, String type, String content) {
        Map<String, String> data = new HashMap<>();
        data.put("clientId", "ws-news");
        data.put("type", type);
        data.put("content", content);
        data.put("subject", "example");
        MessangiEventManager.onEventReceived(context, new MessangiEvent("push-service", data));
        // Idling the main looper lets work posted by onEventReceived run before the caller reads
        // state.
        idle();
    }

    /**
     * Scans every analytics event and keeps the last one whose eventtype matches; given types
     * ERROR, PUSHRECEIVED, ERROR and the type ERROR, it returns the third. It returns null when
     * nothing matches or the list is empty.
     */
    private static Map<String, String> lastEvent(MessagingServer server, String type) {
        Map<String, String> last = null;
        for (Map<String, String> e : server.analyticsEvents)
            if (type.equals(e.get("eventtype")))
                last = e;
        return last;
    }

    /**
     * A null location prints as "none" instead of throwing.
     */
    private static String latLon(Location l) {
        return l == null ? "none" : l.getLatitude() + "," + l.getLongitude();
    }

    /**
     * A key missing from the map prints as "null" through string concatenation.
     */
    private static String latLon(Map<String, String> event) {
        return event.get("latitude") + "," + event.get("longitude");
    }

    /**
     * Puts each fence's name, centre, radius and event type on one line.
     */
    private static List<String> regions(List<MessangiGeofence> fences) {
        List<String> names = new ArrayList<>();
        for (MessangiGeofence f : fences)
            names.add(f.getName() + " (" + f.getLatitude() + "," + f.getLongitude() + " r=" + f.getRadius() + " " + f.getEventType() + ")");
        return names;
    }

    /**
     * Puts each beacon's name, UUID, major/minor pair and event type on one line.
     */
    private static List<String> beaconNames(List<MessangiBeacon> beacons) {
        List<String> names = new ArrayList<>();
        for (MessangiBeacon b : beacons)
            names.add(b.getName() + " (" + b.getUuid() + " " + b.getMajor() + "/" + b.getMinor() + " " + b.getEventType() + ")");
        return names;
    }
}
