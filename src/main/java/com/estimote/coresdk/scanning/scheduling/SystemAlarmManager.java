/*
 * Schedules one-shot wakeup alarms through the Android alarm service. Each alarm fires a broadcast
 * whose receiver starts BeaconService. One PendingIntent is built on the first setAlarm and reused
 * for each later set and cancel, so a new set replaces the pending alarm instead of adding
 * another.
 */
package com.estimote.coresdk.scanning.scheduling;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.estimote.coresdk.common.internal.time.SystemTime;
import com.estimote.coresdk.service.BeaconService;

/**
 * {@code AlarmManager} implementation based on Android SDK alarm scheduler.
 */

public class SystemAlarmManager implements AlarmManager {

    private Context context;
    private PendingIntent pendingIntent;
    private SystemTime timer;

    public SystemAlarmManager(Context context, SystemTime timer) {
        this.context = context;
        this.timer = timer;
    }

    @Override
    public void setAlarm(long milliseconds) {
        if (pendingIntent == null) {
            Intent alarmIntent = new Intent(context, AlarmBroadcastReceiver.class);
            pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        android.app.AlarmManager alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device;
        // the delay is added to the injected timer's elapsed time.
        alarmManager.set(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP, timer.getElapsedRealtime() + milliseconds, pendingIntent);
    }

    @Override
    public void cancelAlarm() {
        // Before the first setAlarm there is no PendingIntent, and nothing is cancelled.
        if (pendingIntent != null) {
            android.app.AlarmManager alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
    }

    public static class AlarmBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Starting the service delivers onStartCommand, which either wakes the scanning stack
            // or stops the service.
            context.startService(new Intent(context, BeaconService.class));
        }
    }
}
