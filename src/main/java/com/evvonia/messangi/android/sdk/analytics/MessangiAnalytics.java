/*
 * Keeps one analytics logger per workspace public key. Each logger holds its own options and
 * forwards events to AnalyticsAPI only while logging is enabled. An enabled logger schedules a
 * repeating alarm that broadcasts to ReloadPublicIP, which refreshes the IP address attached to
 * later events. Every logger builds the same broadcast PendingIntent, so scheduling or cancelling
 * from one logger replaces or removes the alarm for all of them.
 */
package com.evvonia.messangi.android.sdk.analytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;

import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.Preferences;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.commons.MessangiLog;

import java.util.Map;

public class MessangiAnalytics {

    /**
     * Keyed by workspace public key; no entry is ever removed, so each logger lasts for the life
     * of the process.
     */
    private static Map<String, MessangiAnalytics> map = new ArrayMap<>();
    private final Workspace workspace;
    /**
     * Shared by all loggers and set by the first getInstances call that creates one; setEnable and
     * setCheckPublicIPPeriod need it to be set.
     */
    private static Preferences storage;
    private AnalyticsOptions options;

    private MessangiAnalytics(Workspace workspace, AnalyticsOptions options) {
        this.workspace = workspace;
        this.options = options;
        // Scheduling happens only here and in the setters, so a logger created with logging off
        // schedules nothing until setEnable(true).
        if (this.options.isLogEnable()) {
            initialize(this.options);
        }
    }

    private void stopRealoadPublicIP() {
        Context context = MessangiApp.getInstance().getApplicationContext();
        Intent intent = new Intent(context, ReloadPublicIP.class);
        // Matches the intent used in initialize (same component, request code 0), which is what
        // lets cancel find and remove the scheduled alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Schedules the broadcast that refreshes the stored public IP address.
     */
    private void initialize(AnalyticsOptions options) {
        Context context = MessangiApp.getInstance().getApplicationContext();
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ReloadPublicIP.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        if (alarmMgr != null) {
            // A repeating alarm: the refresh runs first at the given delay after the alarm is set,
            // then once per period. Example: a period of 60 fires every 60000 ms after setup.
            alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + options.getCheckPublicIPPeriod() * 1000, options.getCheckPublicIPPeriod() * 1000, alarmIntent);
        }
    }

    public static MessangiAnalytics getInstances() {
        return getInstances(MessangiApp.getInstance().getDefaultWorkspace());
    }

    public static MessangiAnalytics getInstances(Workspace workspace) {
        return getInstances(workspace, AnalyticsOptions.fromResource(MessangiApp.getInstance().getApplicationContext()));
    }

    /**
     * Options take effect only when a workspace's logger is first created; later calls with other
     * options return the existing logger unchanged.
     */
    public static MessangiAnalytics getInstances(Workspace workspaces, AnalyticsOptions options) {
        MessangiAnalytics self = map.get(workspaces.getPublicKey());
        if (self == null) {
            if (storage == null) {
                MessangiApp app = MessangiApp.getInstance();
                storage = Preferences.getInstance(app.getApplicationContext());
            }
            self = new MessangiAnalytics(workspaces, options);
            map.put(workspaces.getPublicKey(), self);
        }

        return self;
    }

    public void setEnable(boolean useAnalytics) {
        MessangiLog.debug("SETTINGS", "useAnalytics: " + useAnalytics);
        stopRealoadPublicIP();
        // Cancelling before rebuilding means turning logging off leaves no alarm, and turning it
        // on restarts the delay from now.
        options = AnalyticsOptions.newBuilder(options).setLogEnable(useAnalytics).build();
        // Saved under the key fromResource reads, so loggers created later start with this value.
        storage.saveValue("analyticsAllowed", useAnalytics);
        if (options.isLogEnable()) {
            initialize(options);
        }
    }

    public void setCheckPublicIPPeriod(long period) {
        MessangiLog.debug("SETTINGS", "setCheckPublicIPPeriod: " + period);
        stopRealoadPublicIP();
        options = AnalyticsOptions.newBuilder(options).setCheckPublicIPPeriod(period).build();
        // Example: a period of 300 is saved as 300 and, with logging on, reschedules the refresh
        // every 300000 ms.
        storage.saveValue("checkPublicIpPeriod", period);
        if (options.isLogEnable()) {
            initialize(options);
        }
    }

    public void crashEvent(Exception e) {
        crashEvent(e.getMessage(), e);
    }

    public void crashEvent(String message, Exception e) {
        crashEvent(message, null, e);
    }

    public void crashEvent(String message, String campaignName, Exception e) {

        // The error always reaches the local log; it is sent as an ERROR event, with the message
        // as extra info, only when logging is enabled.
        MessangiLog.error(String.valueOf(EventType.ERROR), message, e);

        if (options.isLogEnable()) {
            AnalyticsAPI.logEvent(String.valueOf(EventType.ERROR), message, campaignName, workspace);
        }
    }

    public void logEvent(EventType event, String message, String campaignName) {
        logEvent(String.valueOf(event), message, campaignName);
    }

    public void logEvent(String event, String message, String campaignName) {
        MessangiLog.debug(event, message);

        if (options.isLogEnable()) {
            AnalyticsAPI.logEvent(event, message, campaignName, workspace);
        }
    }

}
