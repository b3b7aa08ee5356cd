package io.selvedex.sdk.api;

import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;

/**
 * Sends one call on the calling thread and hands its answer to a response handler; the handler's
 * value then goes to the completion, when there is one.
 */
public class ApiCallExecutor<T> {

    public interface ResponseHandler<T> {
        T handle(ApiResponse response) throws Exception;
    }

    public final ResponseHandler<T> handler;
    public final Completion<Result<T>> completion;

    public ApiCallExecutor(ResponseHandler<T> handler, Completion<Result<T>> completion) {
        this.handler = handler;
        this.completion = completion;
    }

    public void execute(ApiCall call) throws Exception {
        T value = handler.handle(call.execute());
        if (completion != null) {
            completion.handle(Success.of(value));
        }
    }
}
