/*
 * Keeps the list of shown pushes and a map of notification colours as JSON text under two registry
 * keys. Each save reads the whole value, adds one entry and writes the full text back through
 * DataRegistry.submit. The methods are synchronized on this instance, so two saves through the
 * same store cannot drop each other's entry.
 */
package io.selvedex.sdk.pushevents;

import io.selvedex.sdk.repository.DataRegistry;
import io.selvedex.sdk.storage.DataRegistryKey;
import io.selvedex.sdk.storage.DataUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shown pushes and the notification colours, kept in the SDK's registry.
 */
public class PushEventStore {

    public final DataRegistry registry;

    public PushEventStore(DataRegistry registry) {
        this.registry = registry;
    }

    public synchronized JSONArray getSavedPushEvents() throws JSONException {
        // A missing key parses as an empty array; stored text that is not a JSON array throws
        // JSONException.
        return new JSONArray(registry.get(DataRegistryKey.STRING_PUSH_EVENTS, "[]"));
    }

    public synchronized void savePushEvent(int eventId, long notificationTime) throws JSONException {
        JSONArray events = getSavedPushEvents();
        events.put(new JSONObject().put("eventId", eventId).put("notification_time", notificationTime));
        registry.submit(new DataUnit(DataRegistryKey.STRING_PUSH_EVENTS, events.toString(), 5, "io.selvedex.sdk.pushevents.PushEventStore", true));
    }

    public synchronized JSONObject getColors() throws JSONException {
        return new JSONObject(registry.get(DataRegistryKey.STRING_PUSH_COLORS, "{}"));
    }

    public synchronized void saveColor(String name, String value, int argb) throws JSONException {
        JSONObject colors = getColors();
        // Key example: name "primary" and value "dark" give "primary=dark"; saving the same pair
        // again overwrites its colour.
        colors.put(name + "=" + value, argb);
        registry.submit(new DataUnit(DataRegistryKey.STRING_PUSH_COLORS, colors.toString(), 5, "io.selvedex.sdk.pushevents.PushEventStore", true));
    }
}
