/*
 * Creates an unsent ApiCall for each request; nothing goes out until execute is called.
 */
package io.selvedex.sdk.api;

import io.selvedex.sdk.domain.model.ApiRequest;

/**
 * The SDK's HTTP client: every request the SDK sends goes through {@link #newCall(ApiRequest)}.
 */
public class NetworkClient {

    public ApiCall newCall(ApiRequest request) {
        return new ApiCall(request);
    }
}
