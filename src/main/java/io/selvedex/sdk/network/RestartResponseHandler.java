/*
 * Applies the answer to a restart request. On a refused request only the callback hears of it. On
 * acceptance it writes an active status, submits null for forget-me, shuts down the dispatcher's
 * executor, clears disabledSdk and asks the push manager to start the controller. Whether
 * disabledSdk is still null afterwards decides between SUCCESS and FAILURE.
 */
package io.selvedex.sdk.network;

import io.selvedex.sdk.api.ApiCallExecutor;
import io.selvedex.sdk.api.ApiResponse;
import io.selvedex.sdk.core.AppComponentsImpl;
import io.selvedex.sdk.disabled.EventDispatcherImpl;
import io.selvedex.sdk.domain.model.ResultCallback;
import io.selvedex.sdk.storage.DataRegistryKey;
import io.selvedex.sdk.storage.DataUnit;

/**
 * The server's answer to the restart request. When it accepts, the SDK status is active again,
 * forget-me is lifted and the controller starts anew; the callback gets SUCCESS once the controller
 * runs, FAILURE otherwise.
 */
public class RestartResponseHandler implements ApiCallExecutor.ResponseHandler<String> {

    public final NetworkSession session;
    public final ResultCallback<String> callback;

    public RestartResponseHandler(NetworkSession session, ResultCallback<String> callback) {
        this.session = session;
        this.callback = callback;
    }

    @Override
    public String handle(ApiResponse response) {
        if (!response.isSuccessful()) {
            callback.onResult(ResultCallback.Status.FAILURE, "restart refused: HTTP " + response.code + " " + response.body);
            return response.body;
        }
        AppComponentsImpl impl = (AppComponentsImpl) session.components;
        impl.dataRegistry.submit(new DataUnit(DataRegistryKey.STRING_SDK_STATUS, "active", 5, "io.selvedex.sdk.network.RestartResponseHandler", true));
        impl.dataRegistry.submit(new DataUnit(DataRegistryKey.BOOLEAN_GDPR_FORGET_ME, null, 5, "io.selvedex.sdk.network.RestartResponseHandler", true));
        EventDispatcherImpl dispatcher = (EventDispatcherImpl) impl.eventDispatcher;
        dispatcher.executor.shutdown();
        // Cleared before initController, so any value found afterwards was set during this
        // restart; the test below relies on that.
        dispatcher.disabledSdk = null;
        impl.pushManager.initController(impl);
        if (dispatcher.disabledSdk == null) {
            callback.onResult(ResultCallback.Status.SUCCESS, response.body);
        } else {
            // The failure text comes from the dispatcher, not the HTTP body, since the server
            // accepted the request.
            callback.onResult(ResultCallback.Status.FAILURE, dispatcher.initFailureReason);
        }
        return response.body;
    }
}
