/*
 * Triggers a config refresh by handing a no-op completion callback to the config refresher of the
 * target, which must be a NetworkSession at run time or execute throws ClassCastException.
 */
package io.selvedex.sdk.action;

import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.endpoint.SdkConfig;
import io.selvedex.sdk.network.NetworkSession;

public class CompletionTask {

    public SdkConfig target;
    public Completion<Result<Empty>> completion;


    public CompletionTask(SdkConfig target) {
        this.target = target;
        this.completion = (emptyResult) -> {
        };
    }

    public Void execute() {
        ((NetworkSession) target).configRefresher.refresh(completion);
        return null;
    }
}
