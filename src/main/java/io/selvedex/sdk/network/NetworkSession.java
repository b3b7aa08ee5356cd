package io.selvedex.sdk.network;

import io.selvedex.sdk.core.AppComponents;
import io.selvedex.sdk.endpoint.SdkConfig;
import io.selvedex.sdk.repository.SdkConfigImpl;

/**
 * The SDK's config for its requests to the server ({@code AppComponentsImpl.sdkConfig}).
 */
public class NetworkSession extends SdkConfigImpl implements SdkConfig {

    public NetworkSession(AppComponents components) {
        super(components);
    }
}
