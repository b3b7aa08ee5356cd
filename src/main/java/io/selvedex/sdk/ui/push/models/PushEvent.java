/*
 * Immutable value with the same two fields PushEventStore saves for each shown push.
 */
package io.selvedex.sdk.ui.push.models;

/** A push that was shown: its id and when. */
public class PushEvent {
    public final int eventId;
    public final long notificationTime;

    public PushEvent(int eventId, long notificationTime) {
        this.eventId = eventId;
        this.notificationTime = notificationTime;
    }
}
