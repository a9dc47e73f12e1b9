/*
 * Callback that receives a single notification when one arrives.
 */
package com.evvonia.messangi.android.sdk.notifications;

import android.support.annotation.NonNull;

import com.evvonia.messangi.android.sdk.entities.MessangiNotification;

public interface OnNotificationReceiveListener {

    void onNotificationReceive(@NonNull MessangiNotification notification);

}
