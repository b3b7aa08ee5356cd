package io.selvedex.sdk.api;

import io.selvedex.sdk.domain.model.ApiRequest;

/**
 * The SDK's HTTP client: every request the SDK sends goes through {@link #newCall(ApiRequest)}.
 */
public class NetworkClient {

    public int connectTimeoutMillis = 10000;
    public int readTimeoutMillis = 10000;

    public ApiCall newCall(ApiRequest request) {
        return new ApiCall(this, request);
    }
}
