/*
 * Holds the maximum number of notifications to keep locally, which NotificationController reads
 * once per workspace to trim its store. The value comes from the public constructor, a Builder, or
 * fromResource, which prefers a saved preference over the packaged resource default.
 */
package com.evvonia.messangi.android.sdk.notifications;

import android.content.Context;
import android.content.res.Resources;

import com.evvonia.messangi.android.sdk.Preferences;
import com.evvonia.messangi.android.sdk.R;

public class NotificationOptions {

    /**
     * Cantidad de notificaciones a guardar en el almacenamiento interno
     */
    private int maxStoredMessages;

    public NotificationOptions(int maxStoredMessages) {
        this.maxStoredMessages = maxStoredMessages;
    }

    private NotificationOptions(Builder builder) {
        maxStoredMessages = builder.maxStoredMessages;
    }

    public static NotificationOptions fromResource(Context context) {
        Resources res = context.getResources();
        Preferences preferences = Preferences.getInstance(context);

        return new NotificationOptions(
                preferences.getInt("maxStoredNotifications", res.getInteger(R.integer.max_stored_messages))
        );
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static Builder newBuilder(NotificationOptions copy) {
        Builder builder = new Builder();
        // Copies only the limit, so the builder can change it without touching the original.
        builder.maxStoredMessages = copy.getMaxStoredMessages();
        return builder;
    }

    public int getMaxStoredMessages() {
        return maxStoredMessages;
    }

    public static final class Builder {

        /**
         * Stays 0 if never set, which NotificationController treats as no limit.
         */
        private int maxStoredMessages;

        private Builder() {
        }

        public Builder setMaxStoredMessages(int maxStoredMessages) {
            this.maxStoredMessages = maxStoredMessages;
            return this;
        }

        public NotificationOptions build() {
            return new NotificationOptions(this);
        }
    }

}
