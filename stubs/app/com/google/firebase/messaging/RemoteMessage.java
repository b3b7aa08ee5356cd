/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging),
 * which needs Google's servers. Plain data holder with only the members the app calls.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final int priority;
    private final int originalPriority;
    private final Map<String, String> data;

    public RemoteMessage(String from, int priority, int originalPriority, Map<String, String> data) {
        this.from = from;
        this.priority = priority;
        this.originalPriority = originalPriority;
        this.data = data;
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
