/*
 * Process-wide holder for the push manager. The single instance is created at class load and
 * register replaces the manager; the field is volatile so a receiver thread reads the latest
 * registered one.
 */
package io.selvedex.sdk.pushevents;

import io.selvedex.sdk.disabled.PushManager;

/**
 * Holds the push manager that delivered pushes are handed to.
 */
public class PushSubscriptionRegistry {

    private static final PushSubscriptionRegistry INSTANCE = new PushSubscriptionRegistry();

    public volatile PushManager pushManager;

    public static PushSubscriptionRegistry getInstance() {
        return INSTANCE;
    }

    public void register(PushManager pushManager) {
        this.pushManager = pushManager;
    }
}
