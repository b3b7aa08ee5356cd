/*
 * Turns the delete response into a callback. A successful status passes the body through; any
 * other status passes a text with the HTTP code and body. The raw body is also returned to the
 * executor in both cases, and the session argument is not kept.
 */
package io.selvedex.sdk.network;

import io.selvedex.sdk.api.ApiCallExecutor;
import io.selvedex.sdk.api.ApiResponse;
import io.selvedex.sdk.domain.model.ResultCallback;

/**
 * The server's answer to the delete-user-data request: SUCCESS with the answer's body when the
 * server accepted it, FAILURE otherwise.
 */
public class DeleteResponseHandler implements ApiCallExecutor.ResponseHandler<String> {

    public final ResultCallback<String> callback;

    public DeleteResponseHandler(NetworkSession session, ResultCallback<String> callback) {
        this.callback = callback;
    }

    @Override
    public String handle(ApiResponse response) {
        if (response.isSuccessful()) {
            callback.onResult(ResultCallback.Status.SUCCESS, response.body);
        } else {
            callback.onResult(ResultCallback.Status.FAILURE, "delete refused: HTTP " + response.code + " " + response.body);
        }
        return response.body;
    }
}
