package com.evvonia.messangi.android.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standins.messaging.Host.idle;
import static standins.messaging.Host.until;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;

import com.evvonia.messangi.android.sdk.MessagingTestBase;
import com.evvonia.messangi.android.sdk.Preferences;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class MessangiAnalyticsTest extends MessagingTestBase {

    private Map<String, String> lastEvent(String type) {
        // reduce((a, b) -> b) keeps the last match, so a repeated type yields its most recent
        // event, and null when there is none.
        return server.analyticsEvents.stream().filter(e -> type.equals(e.get("eventtype"))).reduce((a, b) -> b).orElse(null);
    }

    @Test
    public void eventsAndErrorsReachTheAnalyticsServerWhileEnabled() throws Exception {
        MessangiAnalytics analytics = MessangiAnalytics.getInstances();
        analytics.logEvent(EventType.PUSHRECEIVED, "hello there", "Spring");
        analytics.crashEvent(new IllegalStateException("boom"));
        until(() -> lastEvent("PUSHRECEIVED") != null && lastEvent("ERROR") != null);
        Map<String, String> event = lastEvent("PUSHRECEIVED");
        assertEquals("hello there", event.get("extrainfo"));
        assertEquals("Spring", event.get("campaign_name"));
        // The client field carries the app's public key.
        assertEquals(server.appPublicKey(), event.get("client"));
        assertEquals("boom", lastEvent("ERROR").get("extrainfo"));

        analytics.setEnable(false);
        analytics.logEvent(EventType.PUSHRECEIVED, "not sent", null);
        // A fixed sleep instead of until, because the test waits for something not to happen and
        // then checks that the count is still 1.
        Thread.sleep(300);
        assertEquals(1, server.analyticsEvents.stream().filter(e -> "PUSHRECEIVED".equals(e.get("eventtype"))).count());
    }

    @Test
    public void thePublicAddressIsLookedUpOnePeriodFromNow() throws Exception {
        MessangiAnalytics.getInstances();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // R.string.check_public_ip_period is 3600 s.
        long delay = alarm.triggerAtTime - SystemClock.elapsedRealtime();
        // The ten-second window below 3600000 ms allows for time passing between scheduling and
        // this read; a delay near zero would mean the lookup fired at once.
        assertTrue("fires in about an hour, not at once: " + delay, delay > 3590_000 && delay <= 3600_000);

        alarm.operation.send();
        idle();
        Preferences prefs = Preferences.getInstance(context);
        until(() -> prefs.getString(Preferences.IP_ADDRESS).equals("127.0.0.1"));
        // getInstances is called again, and an event logged after the lookup must carry the stored
        // address.
        MessangiAnalytics.getInstances().logEvent("CHECK", "with address", null);
        until(() -> lastEvent("CHECK") != null);
        assertEquals("127.0.0.1", lastEvent("CHECK").get("address"));
    }
}
