/*
 * Runs on each alarm broadcast scheduled by MessangiAnalytics. It fetches the public IP on a new
 * thread, off the thread that calls onReceive, and saves the result under the key
 * AnalyticsAPI.logEvent reads.
 */
package com.evvonia.messangi.android.sdk.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvonia.messangi.android.sdk.Preferences;
import com.evvonia.messangi.android.sdk.commons.MessangiLog;

public class ReloadPublicIP extends BroadcastReceiver {

    private static final String TAG = "CheckPublicIP";

    @Override
    public void onReceive(Context context, Intent intent) {
        Preferences prefs = Preferences.getInstance(context);

        new Thread(() -> {
            try {
                String updateLink = AnalyticsAPI.getPublicIp();
                // Null means the endpoint returned an empty body; the previously saved address is
                // then kept.
                if (updateLink != null) {
                    MessangiLog.debug(TAG, "IP: " + updateLink);
                    prefs.saveValue(
                            "IP_ADDRESS",
                            updateLink
                    );
                } else {
                    MessangiLog.debug(TAG, "Not IP Available");
                }
            } catch (Exception e) {
                MessangiLog.error(TAG, "Error loading IP", e);
            }
        }).start();
    }
}
