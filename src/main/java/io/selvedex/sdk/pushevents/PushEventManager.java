/*
 * Thin layer over PushEventStore. colorFor reads each stored key as name=value with an int colour
 * and matches it against a push's data bundle. Shown pushes are recorded with their event id and
 * time. JSON errors in colorFor and onPushShown are logged, not thrown.
 */
package io.selvedex.sdk.pushevents;

import android.os.Bundle;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.disabled.PushManager;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps what the push notifications need: the colour chosen for a data value, and the record of
 * shown pushes.
 */
public class PushEventManager {

    public final PushEventStore store;

    /**
     * The push manager argument is not kept.
     */
    public PushEventManager(PushManager pushManager, PushEventStore store) {
        this.store = store;
    }

    /** Notifications whose data holds name=value get this colour. */
    public void setColor(String name, String value, int argb) throws JSONException {
        store.saveColor(name, value, argb);
    }

    /** The colour for the push data, or null when none matches. */
    public Integer colorFor(Bundle data) {
        try {
            JSONObject colors = store.getColors();
            Iterator<String> keys = colors.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Splits at the first '=', so the value part may itself hold '='; e.g. key
                // "tag=a=b" matches data whose tag is "a=b".
                int eq = key.indexOf('=');
                String name = key.substring(0, eq);
                // Compares as strings; a non-string bundle value gives null from getString and
                // does not match, and the first matching key found wins.
                if (data.containsKey(name) && key.substring(eq + 1).equals(data.getString(name))) {
                    return colors.getInt(key);
                }
            }
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }
        // Also null when reading the colours fails.
        return null;
    }

    public void onPushShown(int eventId, long notificationTime) {
        try {
            store.savePushEvent(eventId, notificationTime);
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }
    }
}
