/*
 * Keeps its inputs from construction and reads the app key and device id only when build runs, so
 * an app key set after construction is still used.
 */
package io.selvedex.sdk.request;

import io.selvedex.sdk.core.AppComponents;
import io.selvedex.sdk.core.AppComponentsImpl;
import io.selvedex.sdk.domain.model.ApiRequest;
import io.selvedex.sdk.endpoint.ApiEndpoints;
import io.selvedex.sdk.repository.SdkConfigImpl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A request on the user's record at {@link ApiEndpoints#profileUrl} (app key, device id and user
 * id in the query), with the given method.
 */
public class ApiRequestBuilder {

    public final AppComponents components;
    public final String userId;
    public final ApiRequest.Method method;

    public ApiRequestBuilder(AppComponents components, String userId, ApiRequest.Method method) {
        this.components = components;
        this.userId = userId;
        this.method = method;
    }

    public ApiRequest build() throws UnsupportedEncodingException {
        AppComponentsImpl impl = (AppComponentsImpl) components;
        // Each value is URL-encoded as UTF-8, so a user id "a b&c" goes out as "a+b%26c";
        // String.valueOf turns a null app key or user id into the text "null" rather than failing.
        String url = ApiEndpoints.profileUrl
                + "?app_key=" + URLEncoder.encode(String.valueOf(((SdkConfigImpl) impl.sdkConfig).appKey), "UTF-8")
                + "&device_id=" + URLEncoder.encode(impl.pushManager.getDeviceId(), "UTF-8")
                + "&user_id=" + URLEncoder.encode(String.valueOf(userId), "UTF-8");
        return new ApiRequest(method, url, null);
    }
}
