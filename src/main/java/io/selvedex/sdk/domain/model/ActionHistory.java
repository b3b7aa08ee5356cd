/*
 * Wraps one action-history entry's JSON object, stored by reference in a public final field.
 */
package io.selvedex.sdk.domain.model;

import org.json.JSONObject;

/** One entry of the user's action history as the server keeps it. */
public class ActionHistory {
    public final JSONObject data;

    public ActionHistory(JSONObject data) {
        this.data = data;
    }
}
