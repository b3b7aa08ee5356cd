/*
 * Pairs the deeplink string with its extra JSON; both are stored as passed, with no null checks.
 */
package io.selvedex.sdk.event;

import org.json.JSONObject;

/** The deferred deeplink the server gives on the first open. */
public class DeferredDeeplinkData {
    public final String deeplink;
    public final JSONObject extra;

    public DeferredDeeplinkData(String deeplink, JSONObject extra) {
        this.deeplink = deeplink;
        this.extra = extra;
    }
}
