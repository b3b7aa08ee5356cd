/*
 * Interface through which events are handed over for upload.
 */
package io.selvedex.sdk.core;

import io.selvedex.sdk.event.EventRecord;

public interface EventController {
    /** Records one event for upload. */
    void addEvent(EventRecord event);
}
