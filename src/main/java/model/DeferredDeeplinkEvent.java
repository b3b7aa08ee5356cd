package model;

import android.content.Context;

import org.json.JSONObject;

/** The deeplink the server kept for this install, given once on the first open. */
public class DeferredDeeplinkEvent {
    public final Context context;
    public final String deeplink;
    public final JSONObject extra;

    public DeferredDeeplinkEvent(Context context, String deeplink, JSONObject extra) {
        this.context = context;
        this.deeplink = deeplink;
        this.extra = extra;
    }
}
