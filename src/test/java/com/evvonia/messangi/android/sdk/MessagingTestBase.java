package com.evvonia.messangi.android.sdk;

import android.app.Application;

import com.evvonia.messangi.android.sdk.entities.MessangiEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static standins.messaging.Host.await;
import static standins.messaging.Host.idle;
import static standins.messaging.Host.until;

import standins.messaging.Host;
import standins.messaging.MessagingServer;

/**
 * Each test starts like a fresh app process: Robolectric gives it a new application, and the SDK's
 * process-wide singletons (which Robolectric keeps from test to test in one JVM) are dropped. Then
 * MessangiApp is initialized against the server stand-in, back at its seed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MessagingTestBase {

    /** Classes with process-wide singletons; the first four load without a MessangiApp. */
    private static final String[] SINGLETON_CLASSES = {
            "Preferences", "MessangiInstanceId", "WorkspaceLocalStoragePF", "location.MessangiLocationManager",
            "MessangiAPI", "analytics.MessangiAnalytics", "analytics.AnalyticsAPI",
            "notifications.MessangiNotificationManager", "notifications.NotificationAPI",
            "notifications.NotificationController", "notifications.NotificationLocalStoragePF",
            "geofences.MessangiGeofenceManager", "geofences.GeofenceAPI", "geofences.GeofenceController",
            "geofences.GeofenceLocalStoragePF",
            "beacons.MessangiBeaconManager", "beacons.BeaconAPI", "beacons.BeaconController",
            "beacons.BeaconLocalStoragePF"};

    protected Application context;
    protected MessagingServer server;
    protected MessangiApp app;

    @Before
    public void startProcess() throws Exception {
        // Robolectric hands each test a new application.
        context = RuntimeEnvironment.getApplication();
        server = Host.server();
        // Restarts first, so every singleton the test touches belongs to this test.
        restart(options(server.appPrivateKey()));
        Preferences prefs = Preferences.getInstance(context);
        // Points analytics events and the public-IP lookup at the server, so tests can read the
        // events it receives.
        prefs.saveValue(Preferences.ANALYTICS_URL, server.baseUrl() + MessagingServer.EVENTS);
        prefs.saveValue(Preferences.PUBLIC_IP_URL, server.baseUrl() + MessagingServer.PUBLIC_IP);
    }

    protected MessangiOptions options(String privateKey) {
        return MessangiOptions.newBuilder().setHost(server.restUrl()).setAppName(server.appName())
                .setPublicKey(server.appPublicKey()).setPrivateKey(privateKey).build();
    }

    /** Registers this device (push token, then the user the SDK makes for it) and joins the workspace. */
    protected Workspace join(String clientId) throws Exception {
        MessangiInstanceId id = MessangiInstanceId.getInstance();
        // A stored user id means the device is already registered, so registering happens only
        // once per set of stored data.
        if (id.getUserID().isEmpty()) {
            await(id.setPushToken("token"));
            // The user id arrives after the token is set, so the test waits for it.
            until(() -> !id.getUserID().isEmpty());
        }
        await(app.joinToWorkspace(await(app.getWorkspace(clientId))));
        return app.findSubscribedWorkspace(clientId);
    }

    /** A push from the messaging service, handled as the app's push receiver hands it on. */
    protected void push(String clientId, String type, String content) {
        Map<String, String> data = new HashMap<>();
        data.put("clientId", clientId);
        data.put("type", type);
        data.put("content", content);
        data.put("subject", "campaign");
        MessangiEventManager.onEventReceived(context, new MessangiEvent("push-service", data));
        // Lets the handling queued by the event finish before the caller checks.
        idle();
    }

    /** A new process on the same device: stored data stays, the SDK's singletons start over. */
    protected void restart(MessangiOptions options) throws Exception {
        // The beacon library's own process-wide singletons.
        for (String name : new String[]{"org.altbeacon.beacon.BeaconManager", "org.altbeacon.beacon.service.MonitoringStatus"}) {
            // Loaded without running static initializers; sInstance is nulled so the library
            // builds new instances.
            Field instance = Class.forName(name, false, getClass().getClassLoader()).getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Reading a static field initializes its class. Only the first four can do that without a
        // MessangiApp, so the rest are dropped only after initialize.
        dropSingletons(0, 4);
        app = MessangiApp.initialize(context, options);
        dropSingletons(4, SINGLETON_CLASSES.length);
        // Static final fields can't be nulled, so those holding the app or the instance id are
        // pointed at this process's new ones.
        MessangiInstanceId id = MessangiInstanceId.getInstance();
        // Classes that cached the process's MessangiApp or MessangiInstanceId in a static final.
        for (String name : SINGLETON_CLASSES)
            for (Field f : sdkClass(name).getDeclaredFields())
                if (Modifier.isStatic(f.getModifiers()) && Modifier.isFinal(f.getModifiers()))
                    if (f.getType() == MessangiApp.class)
                        putStatic(f, app);
                    else if (f.getType() == MessangiInstanceId.class)
                        putStatic(f, id);
    }

    /**
     * Passing false loads the class without initializing it.
     */
    private static Class<?> sdkClass(String name) throws ClassNotFoundException {
        return Class.forName("com.evvonia.messangi.android.sdk." + name, false, MessagingTestBase.class.getClassLoader());
    }

    /**
     * Primitive and String statics are left as they are. Maps are cleared in place, final or not.
     * Other non-final statics are nulled, and restart resets the final ones.
     */
    private static void dropSingletons(int from, int to) throws Exception {
        for (int i = from; i < to; i++)
            for (Field f : sdkClass(SINGLETON_CLASSES[i]).getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive() || f.getType() == String.class)
                    continue;
                f.setAccessible(true);
                if (Map.class.isAssignableFrom(f.getType()))
                    ((Map<?, ?>) f.get(null)).clear();
                else if (!Modifier.isFinal(f.getModifiers()))
                    f.set(null, null);
            }
    }

    /**
     * Field.set refuses static final fields even after setAccessible, so the value is written at
     * the field's static offset instead.
     */
    @SuppressWarnings("removal")
    private static void putStatic(Field f, Object value) throws Exception {
        Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
        unsafe.putObject(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f), value);
    }
}
