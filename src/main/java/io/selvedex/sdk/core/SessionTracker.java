/*
 * Turns activity resume and pause into session start and end events handed to the event
 * controller, and keeps whether a session is open and when it began.
 */
package io.selvedex.sdk.core;

import io.selvedex.sdk.event.EventRecord;

/**
 * A session lasts from an activity's resume to the next pause; its start and end are recorded as
 * "abx" events start_session and end_session. Repeated calls in the same state do nothing.
 */
public class SessionTracker {

    public final EventController controller;
    public volatile boolean active = false;
    public volatile long startTime;

    public SessionTracker(EventController controller) {
        this.controller = controller;
    }

    public synchronized void onResume() {
        if (active) return;
        active = true;
        startTime = System.currentTimeMillis();
        // start_session carries the start time with 0 as its end; end_session later reuses this
        // same start time and uses the pause time as its end.
        controller.addEvent(new EventRecord("abx", "start_session", null, startTime, 0L));
    }

    public synchronized void onPause() {
        if (!active) return;
        active = false;
        controller.addEvent(new EventRecord("abx", "end_session", null, startTime, System.currentTimeMillis()));
    }
}
