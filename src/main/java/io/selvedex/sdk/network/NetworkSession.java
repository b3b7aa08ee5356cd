/*
 * Extends the stored SDK config with two network operations. buildRestartRequest assembles a JSON
 * body from the app key, the push manager's device id and the user id, and RestartResponseHandler
 * handles the answer. ConfigRefresher.refresh performs a blocking GET and, on a successful
 * response, saves the reported status in the data registry, with active as the default. Both cast
 * components to AppComponentsImpl.
 */
package io.selvedex.sdk.network;

import io.selvedex.sdk.api.ApiResponse;
import io.selvedex.sdk.core.AppComponents;
import io.selvedex.sdk.core.AppComponentsImpl;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ApiRequest;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.endpoint.ApiEndpoints;
import io.selvedex.sdk.endpoint.SdkConfig;
import io.selvedex.sdk.repository.SdkConfigImpl;
import io.selvedex.sdk.storage.DataRegistryKey;
import io.selvedex.sdk.storage.DataUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's config for its requests to the server ({@code AppComponentsImpl.sdkConfig}).
 */
public class NetworkSession extends SdkConfigImpl implements SdkConfig {

    /** Fetches the app's config and keeps the SDK status it gives. */
    public final ConfigRefresher configRefresher = new ConfigRefresher();

    public NetworkSession(AppComponents components) {
        super(components);
    }

    /** The restart request: a POST on the user's record at {@link ApiEndpoints#profileUrl}, action "restart". */
    public ApiRequest buildRestartRequest(String userId) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("app_key", appKey);
        body.put("device_id", ((AppComponentsImpl) components).pushManager.getDeviceId());
        // A null user id is sent as an explicit JSON null so the key stays present; put with a
        // plain null would remove the key instead.
        body.put("user_id", userId == null ? JSONObject.NULL : userId);
        body.put("action", "restart");
        // Only builds the request; nothing is sent here, and any JSONException from put reaches
        // the caller.
        return new ApiRequest(ApiRequest.Method.POST, ApiEndpoints.profileUrl, body.toString());
    }

    /**
     * Inner class, so it reads the enclosing session's appKey and components.
     */
    public class ConfigRefresher {

        /**
         * Asks {@link ApiEndpoints#configUrl} for this app key's config and keeps its "status"
         * (active, pause or stop), which {@link io.selvedex.sdk.status.SdkStatusChecker} reads.
         */
        public void refresh(Completion<Result<Empty>> completion) {
            Result<Empty> result;
            try {
                AppComponentsImpl impl = (AppComponentsImpl) components;
                // configUrl is a format string, and the app key fills its single argument.
                ApiRequest request = new ApiRequest(ApiRequest.Method.GET, String.format(ApiEndpoints.configUrl, appKey), null);
                // execute returns the response directly, so refresh blocks the calling thread
                // until the answer or an exception arrives.
                ApiResponse response = impl.networkClient().newCall(request).execute();
                if (response.isSuccessful()) {
                    // A body without status, e.g. {}, is treated as active.
                    String status = response.json().optString("status", "active");
                    impl.dataRegistry.submit(new DataUnit(DataRegistryKey.STRING_SDK_STATUS, status, 5, "io.selvedex.sdk.network.NetworkSession", true));
                    result = Success.of(Empty.INSTANCE);
                } else {
                    result = io.selvedex.sdk.domain.model.Error.of("config: HTTP " + response.code);
                }
            } catch (Exception e) {
                result = io.selvedex.sdk.domain.model.Error.of(e);
            }
            completion.handle(result);
        }
    }
}
