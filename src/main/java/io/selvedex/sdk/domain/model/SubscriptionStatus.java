/*
 * Holds the subscription JSON by reference; nothing is parsed or validated here.
 */
package io.selvedex.sdk.domain.model;

import org.json.JSONObject;

/** The user's subscription choices as sent to and read from the server. */
public class SubscriptionStatus {
    public final JSONObject data;

    public SubscriptionStatus(JSONObject data) {
        this.data = data;
    }
}
