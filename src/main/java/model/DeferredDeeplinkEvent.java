/*
 * Immutable pair of the deeplink text and its extra JSON object; the extra is kept by reference,
 * exactly as given.
 */
package model;

import android.content.Context;

import org.json.JSONObject;

/**
 * The deeplink the server kept for this install, given once on the first open; the context it is
 * given is not kept.
 */
public class DeferredDeeplinkEvent {
    public final String deeplink;
    public final JSONObject extra;

    public DeferredDeeplinkEvent(Context context, String deeplink, JSONObject extra) {
        this.deeplink = deeplink;
        this.extra = extra;
    }
}
