/*
 * Holds one event's namespace, name and properties; the map is stored as passed, so later changes
 * by its owner show through.
 */
package io.selvedex.sdk.domain.model;

import java.util.Map;

/** Data of one event, for {@code SelveDexFacade.EventDataListener}. */
public class EventData {
    public final String namespace;
    public final String eventName;
    public final Map<String, Object> properties;

    public EventData(String namespace, String eventName, Map<String, Object> properties) {
        this.namespace = namespace;
        this.eventName = eventName;
        this.properties = properties;
    }
}
