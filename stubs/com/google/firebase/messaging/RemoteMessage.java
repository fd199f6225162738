// Stand-in for Firebase Cloud Messaging's RemoteMessage: an optional notification part and a data map.
package com.google.firebase.messaging;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Notification notification;
    private final Map<String, String> data;

    /** Stand-in only (the real SDK builds messages itself): a null notification makes a data-only message. */
    public RemoteMessage(@Nullable Notification notification, @Nullable Map<String, String> data) {
        this.notification = notification;
        // A null map becomes an unmodifiable empty map, so changing what getData returns throws
        // only then, unlike Firebase, whose getData map is a mutable ArrayMap.
        this.data = data == null ? Collections.<String, String>emptyMap() : new HashMap<>(data);
    }

    @Nullable
    public Notification getNotification() {
        return notification;
    }

    @NonNull
    public Map<String, String> getData() {
        return data;
    }

    @NonNull
    @Override
    public String toString() {
        return "RemoteMessage{notification=" + notification + ", data=" + data + "}";
    }

    public static class Notification {
        private final String body;
        private final String clickAction;

        /** Stand-in only. */
        public Notification(@Nullable String body, @Nullable String clickAction) {
            this.body = body;
            this.clickAction = clickAction;
        }

        @Nullable
        public String getBody() {
            return body;
        }

        @Nullable
        public String getClickAction() {
            return clickAction;
        }

        @NonNull
        @Override
        public String toString() {
            return "{body=" + body + ", click_action=" + clickAction + "}";
        }
    }
}
