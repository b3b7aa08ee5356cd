/*
 * Couples an ApiCall with a handler that turns its response into a value of T.
 */
package io.selvedex.sdk.api;

import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Result;

/**
 * Sends one call on the calling thread and hands its answer to a response handler, which answers
 * its own callback. The completion the callers give (always null) is not used.
 */
public class ApiCallExecutor<T> {

    public interface ResponseHandler<T> {
        T handle(ApiResponse response) throws Exception;
    }

    public final ResponseHandler<T> handler;

    public ApiCallExecutor(ResponseHandler<T> handler, Completion<Result<T>> completion) {
        this.handler = handler;
    }

    public void execute(ApiCall call) throws Exception {
        // Exceptions from the call or the handler go to the caller, and the handler's return value
        // is discarded.
        handler.handle(call.execute());
    }
}
