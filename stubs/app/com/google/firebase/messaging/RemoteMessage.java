/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging),
 * which needs Google's servers. Plain data holder with only the members the app calls.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    public static final int PRIORITY_UNKNOWN = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_NORMAL = 2;

    private final String from;
    private final int priority;
    private final int originalPriority;
    private final Map<String, String> data;

    public RemoteMessage(String from, int priority, int originalPriority, Map<String, String> data) {
        this.from = from;
        this.priority = priority;
        this.originalPriority = originalPriority;
        this.data = data == null ? new HashMap<>() : new HashMap<>(data);
    }

    public String getFrom() {
        return from;
    }

    public int getPriority() {
        return priority;
    }

    public int getOriginalPriority() {
        return originalPriority;
    }

    public Map<String, String> getData() {
        return data;
    }
}
