/*
 * Immutable pair of HTTP status and body text, with helpers to test success and parse JSON.
 */
package io.selvedex.sdk.api;

import org.json.JSONException;
import org.json.JSONObject;

/** The server's answer: status code and body text. */
public class ApiResponse {
    public final int code;
    public final String body;

    public ApiResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public boolean isSuccessful() {
        // Only 2xx counts: 204 is a success, while 304 and 404 are not.
        return code >= 200 && code < 300;
    }

    /** The body as a JSON object; an empty object when it is empty or not an object. */
    public JSONObject json() {
        try {
            return body == null || body.isEmpty() ? new JSONObject() : new JSONObject(body);
        } catch (JSONException e) {
            // A JSON array body or malformed text also lands here.
            return new JSONObject();
        }
    }
}
