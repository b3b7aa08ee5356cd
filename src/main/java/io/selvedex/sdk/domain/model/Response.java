package io.selvedex.sdk.domain.model;

import org.json.JSONObject;

/** The server's answer to a login or logout. */
public class Response {
    public final int code;
    public final JSONObject body;

    public Response(int code, JSONObject body) {
        this.code = code;
        this.body = body;
    }
}
